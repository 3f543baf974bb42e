/*
 * Shows the details of the device selected in an activity-scoped shared view model: status colour,
 * name, time, sensors, services, driver, stop duration, address and an optional checklist QR
 * image. Observers are registered in onViewCreated against the view's lifecycle. Each device that
 * arrives from either device stream redraws the main data and rebinds the click listeners, so they
 * capture that device. Buttons hand off to the maps app, Street View, a services screen or a
 * more-options dialog. The latest address is kept, so the address click can choose between a text
 * search and a coordinate search.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.DeviceServicesActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setVisible
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.views.DeviceMoreFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.Driver
import android.gpswox.com.gpswoxclientv3.models.devices.Sensor
import android.gpswox.com.gpswoxclientv3.models.devices.Service
import android.gpswox.com.gpswoxclientv3.models.login.ChecklistQrCode
import android.gpswox.com.gpswoxclientv3.utils.adapters.SensorsAdapter
import android.gpswox.com.gpswoxclientv3.utils.adapters.ServicesAdapter
import android.gpswox.com.gpswoxclientv3.utils.helpers.OthersHelpers
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.gson.Gson
import kotlinx.android.synthetic.main.device_info_fragment.view.*
import net.alexandroid.shpref.ShPref
import org.jetbrains.anko.support.v4.startActivity

class DeviceInfoFragment : Fragment() {
    private lateinit var rootView: View
    /**
     * Holds the last address pushed by the shared view model and stays empty until one arrives. An
     * empty value or "-" makes the address click fall back to coordinates.
     */
    private var deviceAddress = ""

    companion object {
        /**
         * Extra key under which openServices passes the device id to DeviceServicesActivity.
         */
        const val DEVICE_ID_SERVICE = "device_id_"

        fun newInstance(): DeviceInfoFragment {
            return DeviceInfoFragment().apply {

            }
        }
    }

    /**
     * Created with the fragment and attached to the two lists by setupRecyclerView.
     */
    private var sensorsAdapter: SensorsAdapter = SensorsAdapter()
    private var serviceAdapter: ServicesAdapter = ServicesAdapter()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(
            R.layout.device_info_fragment,
            container, false
        )


        rootView = inflater.inflate(
            R.layout.device_info_fragment,
            container, false
        )
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Both steps reach into the inflated view through requireView, so they run here, after
     * onCreateView has returned it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setObservers()
        setupRecyclerView()

    }

    private fun setupRecyclerView() {
        requireView().rvSensors.layoutManager = LinearLayoutManager(
            context, LinearLayoutManager.VERTICAL, false
        )

        requireView().rvServices.layoutManager = LinearLayoutManager(
            context, LinearLayoutManager.VERTICAL, false
        )

        requireView().rvSensors.adapter = sensorsAdapter
        requireView().rvServices.adapter = serviceAdapter
    }

    /**
     * Scoped to the host activity, so fragments of that activity share one instance and its
     * selected device. It is resolved on first use, which needs the fragment to be attached.
     */
    private val sharedViewModel: MainFragmentsSharedViewModel by lazy {
        ViewModelProviders.of(activity!!)[MainFragmentsSharedViewModel::class.java]
    }

    private fun setObservers() {

        // A non-null device is drawn, wired up and checked for a QR image. A null selection calls
        // showBottomNavigation(false) instead.
        sharedViewModel.observeSelectedDevice().observe(viewLifecycleOwner, Observer {
            it?.let {
                Log.e("observerDevSel", "not null")
                setMainData(it)
                setListeners(it)
                setupQrIfNeeded(it)
            } ?: sharedViewModel.showBottomNavigation(false)
        }
        )

        // Updated info redraws the same fields and rebinds the listeners, so they use the new id
        // and coordinates. Unlike the selection stream, it does not revisit the QR image.
        sharedViewModel.observeSelectedDeviceNewInfo().observe(
            viewLifecycleOwner,
            Observer {
                setMainData(it)
                setListeners(it)
            }
        )

        sharedViewModel.stopDuration.observe(viewLifecycleOwner, Observer { stopDuration ->
            setDeviceStopDuration(stopDuration)
        })

        // The address is stored as well as shown, because the address click reads it later.
        sharedViewModel.address.observe(viewLifecycleOwner, Observer { address ->
            requireView().tvDeviceAddress.text = address
            deviceAddress = address
        })
    }

    //qr code
    private fun setupQrIfNeeded(dev: Device) {
        // The stored setting is parsed again on each selected device.
        val qrCodeObj: ChecklistQrCode? = Gson().fromJson(
            ShPref.getString("key_checklist_qr_code"),
            ChecklistQrCode::class.java
        )

        qrCodeObj?.let {
            // The image is loaded only when the setting's view flag is set. Nothing in this file
            // hides the card again.
            if (qrCodeObj.view) {
                val baseApoUrl = ShPref.getString("base_app_url")
                val userHashKeyApi = ShPref.getString("user_hash_key_api")
                // No slash is inserted after the stored base URL. For example, a base ending in
                // "/" and device id 12 give
                // "…checklists/qr_code/image/12?user_api_hash=…&lang=en".
                val photoUrl =
                    baseApoUrl + "checklists/qr_code/image/" + dev.id + "?user_api_hash=" + userHashKeyApi + "&lang=en"

                // the api hash is left out of the log
                Log.e("photoUrl", baseApoUrl + "checklists/qr_code/image/" + dev.id)

                Glide.with(context!!)
                    .load(photoUrl)
                    .into(requireView().ivQrCode)
                requireView().cvDeviceQrCodeContainer.setVisible()

                // A long press opens the same image URL in whichever app handles ACTION_VIEW.
                // Returning true consumes the event.
                requireView().ivQrCode.setOnLongClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(photoUrl)
                    startActivity(intent)
                    true
                }
            }
        }
    }

    /**
     * Runs again on every device update and replaces the earlier listeners, so each handler acts
     * on the latest device.
     */
    private fun setListeners(dev: Device) {

        requireView().fabMore.setOnClickListener {
            onDeviceMoreClick(dev)
        }

        requireView().llDeviceAddressContainer.setOnClickListener {

            // The address text is preferred. When no address has arrived yet, or only the "-"
            // placeholder, the device's coordinates are opened instead.
            if (deviceAddress == "" || deviceAddress == "-") {
                openAddressByLatLng(dev)
            } else {
                openAddressOnMaps(deviceAddress)
            }
        }

        requireView().btnNewService.setOnClickListener {
            openServices(dev.id)
        }

        requireView().btnStreetView.setOnClickListener {
            openStreetView(dev)
        }

        requireView().btnGoogleMaps.setOnClickListener {
            openMaps(dev)
        }
    }

    private fun openMaps(dev: Device) {
        // For example, lat 54.7 and lng 25.3 give "geo:54.7,25.3?q=54.7,25.3", which centres on
        // the point and pins it.
        val uri = Uri.parse("geo:${dev.lat},${dev.lng}?q=${dev.lat},${dev.lng}")
        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
        mapIntent.setPackage("com.google.android.apps.maps")
        // The intent is limited to the Maps package. When no activity resolves it, a toast is
        // shown instead of starting the intent.
        mapIntent.resolveActivity(requireContext().packageManager)?.let {
            startActivity(mapIntent)
        } ?: Toast.makeText(
            requireContext(),
            getString(R.string.error_open_in_google_maps),
            Toast.LENGTH_LONG
        ).show()
    }

    private fun openServices(deviceId: Int) {

        // Anko builds the intent with the id as an Int extra under DEVICE_ID_SERVICE.
        startActivity<DeviceServicesActivity>(DEVICE_ID_SERVICE to deviceId)

    }

    private fun openStreetView(dev: Device) {
        // The cbll parameter gives the Street View position as lat,lng.
        val gmmIntentUri = Uri.parse("google.streetview:cbll=${dev.lat},${dev.lng}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        // This uses the same resolve-or-toast rule as openMaps.
        mapIntent.resolveActivity(requireContext().packageManager)?.let {
            startActivity(mapIntent)
        } ?: Toast.makeText(
            requireContext(),
            getString(R.string.error_open_in_google_maps),
            Toast.LENGTH_LONG
        ).show()
    }

    private fun openGoogleMapsPlayStoreLink() {
        val uri =
            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun setMainData(dev: Device) {
        Log.i("Fdsfd", "setMainData : ${dev.name}")
        // A null name or time falls back to a string resource, so the text views never receive
        // null.
        setStatusColor(OthersHelpers.getDeviceStatusColor(context!!, dev))
        setDeviceName(dev.name ?: getString(R.string.name))
        setDeviceTime(dev.time ?: getString(R.string.noData))
        setDeviceSensors(dev.sensors)
        setDeviceServices(dev.services)
        setDriverName(dev.driver_data)
    }

    private fun setDeviceServices(services: ArrayList<Service>?) {
        // A null or empty list shows the "no data" label and no rows.
        requireView().tvNoServicessData.visibility = if (services.isNullOrEmpty()) View.VISIBLE else View.GONE
        serviceAdapter.submitList(services)

    }

    private fun setDeviceSensors(sensors: ArrayList<Sensor>?) {

        // Same rule as services.
        requireView().tvNoSensorsData.visibility = if (sensors.isNullOrEmpty()) View.VISIBLE else View.GONE
        sensorsAdapter.submitList(sensors)
    }

    private fun setStatusColor(deviceArrowColor: Int) {
        requireView().llDeviceStatusContainer.setBackgroundColor(deviceArrowColor)
    }


    private fun setDeviceTime(time: String) {
        requireView().tvDeviceTime.text = time
    }

    private fun setDeviceStopDuration(stopDuration: String) {
        requireView().tvDeviceStopDuration.text = stopDuration
    }

    private fun setDeviceAddress(device: Device) {
        requireView().tvDeviceAddress.text = deviceAddress
    }

    private fun setDeviceName(name: String) {
        Log.i("Fdsfd", "setDeviceName: $name")
        requireView().tvDeviceNameInfo.text = name
        requireView().tvDeviceNameInInfo.text = name
    }

    private fun onDeviceMoreClick(deviceMore: Device) {

        Log.e("DevicesInfoFragment", "onDeviceCheckboxClick ${deviceMore.name}")
        // The device is sent as JSON because the dialog's factory takes a string.
        val dialogFragment = DeviceMoreFragment.newInstance(Gson().toJson(deviceMore))

        // The dialog is shown only while a fragment manager is available.
        fragmentManager?.let {
            dialogFragment.show(it, "test")
        }
    }

    private fun openAddressByLatLng(dev: Device) {
        // Same point as openMaps, with z=8 setting the initial zoom level.
        val gmmIntentUri = Uri.parse("geo:${dev.lat},${dev.lng}?q=${dev.lat},${dev.lng}&z=8")

        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
    }

    private fun openAddressOnMaps(deviceAddress: String) {
        // A geo:0,0 URI with a q term makes Maps search for the address text rather than open a
        // fixed point.
        val gmmIntentUri = Uri.parse("geo:0,0?q=$deviceAddress")

        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
    }

    private fun setDriverName(driverData: Driver?) {

        // No driver, or one without a name, shows no name.
        requireView().tvDriverName.text = driverData?.name ?: ""

    }
}
