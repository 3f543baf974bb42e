/*
 * Shows tracked devices, geofences, points of interest, device tails and notification locations on
 * a Google Map hosted in a MapView, driven by LiveData from an activity-scoped shared view model
 * and a fragment-scoped map view model. The map arrives asynchronously in onMapReady, which asks
 * for location permission, wires the zoom buttons and info-window clicks, attaches every observer
 * and only then requests geofences and devices, so observers can rely on mGoogleMap being set.
 * Device lists feed both a ClusterManager for markers and a background builder for tail polylines.
 * Map clicks, device selection and notification events go back through the shared view model,
 * which in turn drives the bottom navigation, the marker name card and the camera.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MapFragmentViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.geofences.FinalGeofence
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.models.geofences.GeofenceWithText
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import android.gpswox.com.gpswoxclientv3.utils.adapters.MapInfoViewAdapter
import android.gpswox.com.gpswoxclientv3.utils.helpers.LocationHelper
import android.gpswox.com.gpswoxclientv3.utils.map.MarkerObjectRender
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.clustering.ClusterManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import kotlin.math.floor

/**
 * The fragment is its own map click and my-location listener. onMyLocationButtonClick returns
 * false, so the map keeps its default behaviour for the location button, and onMyLocationClick
 * does nothing.
 */
class MapFragment : Fragment(), GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMyLocationClickListener, OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Devices whose polylines the last drawn tail rebuild added to the map. The next rebuild
     * removes those polylines through this list before it draws new ones; it is only touched on
     * the UI thread.
     */
    private val previosDevicesList = mutableListOf<Device>()
    /**
     * Counts the tail rebuilds; only the latest one draws.
     */
    private var tailsRebuilds = 0
    /**
     * Set once in onMapReady; until then setMapType ignores every value.
     */
    private var isMapReady = false
    /**
     * Active devices from the latest marker list; showTail rebuilds tails from it when tails are
     * switched on.
     */
    private var deviceList = listOf<Device>()
    /**
     * The camera is fitted to the devices only for the first list that has usable coordinates;
     * later updates leave the camera where the user put it.
     */
    private var firstAutoZoom = true
    /**
     * Created on the first marker list and reused for every later list.
     */
    private var clusterManager: ClusterManager<Device>? = null
    /**
     * At most one notification marker is tracked; a new event or a map click removes the previous
     * one first.
     */
    private var notificationMarker: Marker? = null
    private var notificationMarkerPosition: LatLng? = null
    private lateinit var mMapView: MapView
    private lateinit var rootView: View
    /**
     * Set only in onMapReady; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mGoogleMap: GoogleMap

    lateinit var mapFragmentViewModel: MapFragmentViewModel
    lateinit var sharedViewModel: MainFragmentsSharedViewModel
    /**
     * Registered in onCreate because registerForActivityResult has to be called early in the
     * fragment lifecycle, before the launcher is used in onMapReady.
     */
    private lateinit var checkLocationPermission: ActivityResultLauncher<Array<String>>
    /**
     * Read by the background tail builder for every point; while false, tail polylines are built
     * with no points.
     */
    var showTail = false

    companion object {
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkLocationPermission =
                registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()){
                    // Either fine or coarse location is enough to turn on the my-location layer;
                    // only when both are refused does the user get the toast.
                    if(it[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                            it[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
                        initUserLocation()
                    } else {
                        Toast.makeText(requireContext(), R.string.location_permission_denied, Toast.LENGTH_LONG).show()
                    }
                }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_map, container, false)

        mMapView = rootView.findViewById(R.id.mapView)
        // The MapView must receive onCreate with the saved state before getMapAsync is called.
        mMapView.onCreate(savedInstanceState)

        // MapView needs its lifecycle calls forwarded by hand: here, and in onResume, onPause,
        // onDestroyView and onLowMemory. getMapAsync delivers the map later through onMapReady.
        mMapView.getMapAsync(this)

        // The click lambdas read sharedViewModel only when tapped, after onActivityCreated has
        // assigned it.
        setNavigationButtonsClicksListeners()

        return rootView
    }

    /**
     * Each button only reports its own view id to the shared view model, which decides what the
     * click does.
     */
    private fun setNavigationButtonsClicksListeners() {
        rootView.findViewById<FloatingActionButton>(R.id.fabMapType).setOnClickListener {
            sharedViewModel.setOnNavigationButtonClick(requireView().findViewById<FloatingActionButton>(R.id.fabMapType).id)
        }

        rootView.findViewById<FloatingActionButton>(R.id.fabNavigationDrawer).setOnClickListener {
            sharedViewModel.setOnNavigationButtonClick(requireView().findViewById<FloatingActionButton>(R.id.fabNavigationDrawer).id)
        }

        rootView.findViewById<FloatingActionButton>(R.id.fabNotificationsDrawer).setOnClickListener {
            sharedViewModel.setOnNavigationButtonClick(requireView().findViewById<FloatingActionButton>(R.id.fabNotificationsDrawer).id)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so every fragment of that activity shares the same instance; the
        // map view model below is scoped to this fragment only.
        sharedViewModel = ViewModelProviders.of(requireActivity()).get(MainFragmentsSharedViewModel::class.java)
        mapFragmentViewModel = ViewModelProviders.of(this).get(MapFragmentViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    override fun onPause() {
        mMapView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The map's view is torn down with the fragment's view, so the MapView is destroyed here
        // rather than in onDestroy.
        mMapView.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        isMapReady = true
        mGoogleMap = googleMap
        mGoogleMap.setMaxZoomPreference(20.064_71f)
        mGoogleMap.uiSettings.isCompassEnabled = false
        googleMap.setOnMyLocationButtonClickListener(this)
        googleMap.setOnMyLocationClickListener(this)
        googleMap.setOnMapClickListener(this)

        // Permission is checked before the observers are attached; a grant enables the location
        // layer whenever the launcher callback arrives.
        checkForegroundLocationPermission()
        prepareMapControls(mGoogleMap)

        mGoogleMap.setInfoWindowAdapter(MapInfoViewAdapter(requireContext()))
        mGoogleMap.uiSettings.isMapToolbarEnabled = false
        // Notification markers are tagged with their Event, so only device, POI and geofence label
        // markers offer directions.
        mGoogleMap.setOnInfoWindowClickListener {
            if (it.tag !is Event) {
                showDirectionButton(it.position)
            }
        }

        // Observers are attached before fetchData, so the fetched results are drawn as soon as
        // they are posted.
        setObservers()
        fetchData()
    }

    @SuppressLint("MissingPermission")
    private fun checkForegroundLocationPermission() {
        // The request is launched only when neither permission is held; if either one is already
        // granted, the location layer is enabled at once.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            checkLocationPermission.launch(
                    arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    )
            )
        } else initUserLocation()
    }

    @SuppressLint("MissingPermission")
    private fun initUserLocation() {
        // Reached only after one of the location permissions has been confirmed, here or in the
        // launcher callback.
        mGoogleMap.isMyLocationEnabled = true
    }

    /**
     * For a position of 10.5, 20.25 the URI is "geo:10.5,20.25?q=10.5,20.25&z=8", with the point
     * as both centre and query at zoom 8. setPackage limits the intent to the Google Maps app.
     */
    private fun openAddress(postion: LatLng) {
        val uri =
                Uri.parse("geo:" + postion.latitude + "," + postion.longitude + "?q=" + postion.latitude + "," + postion.longitude + "&z=8")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.google.android.apps.maps")
        startActivity(intent)
    }

    /**
     * The click listener is replaced on every call, so the button always opens the position of the
     * last info window that was clicked.
     */
    private fun showDirectionButton(postion: LatLng) {
        rootView.findViewById<FloatingActionButton>(R.id.fabDirections).show()
        rootView.findViewById<FloatingActionButton>(R.id.fabDirections).setOnClickListener {
            openAddress(postion)
        }
    }

    private fun fetchData() {
        sharedViewModel.fetchGeofences()
        sharedViewModel.fetchDevices()
    }

    override fun onMyLocationClick(location: Location) {}

    override fun onMyLocationButtonClick(): Boolean {
        return false
    }

    /**
     * Tapping empty map clears every selection: the notification marker, the bottom navigation,
     * the selected device, the selected notification and the directions button.
     */
    override fun onMapClick(latLng: LatLng) {
        hideNotificationMarker()
        sharedViewModel.showBottomNavigation(false)
        sharedViewModel.setSelectedDevice(null)
        sharedViewModel.setNotificationClick(null)
        hideDirectionsButton()
    }

    private fun hideDirectionsButton() {
        rootView.findViewById<FloatingActionButton>(R.id.fabDirections).hide()
    }

    private fun setObservers() {
        sharedViewModel.mapType.observe(viewLifecycleOwner, Observer {
            setMapType(it)
        })

        setNotificationClickObserver()
        setGeofencesObserver()
        setErrorMessageObserver()
        setGeofencesObserver()
        setGeofenceWithTextObserver()
        setGeofencesVisabilityObserver()
        setDevicesObserver()
        setMarkersObserver()

        setOnDeviceSelectObserver()
        setNotifButtonStateObserver()
        setPoisObserver()
        setTailObserver()
        setLiveTrafficObserver()
        // POIs are requested only after the POI observer is attached.
        sharedViewModel.fetchUserPois()

    }

    private fun setLiveTrafficObserver() {
        // A null status leaves the traffic layer as it is.
        sharedViewModel.observeLiveTrafficStatus().observe(viewLifecycleOwner, {
            it?.let { mGoogleMap.isTrafficEnabled = it }
        })
    }

    private fun setPoisObserver() {
        // A null or empty list is ignored, so the markers already on the map stay.
        sharedViewModel.observePoisList().observe(viewLifecycleOwner, {
            if (it != null && it.size > 0) {
                setPoisStatusObserver(it)
            }
        })
    }

    private fun setTailObserver() {
        sharedViewModel.observeTailStatus().observe(viewLifecycleOwner, {
            if (it) {
                showTail()
            } else {
                hideTails()
            }
        })
    }

    private fun setPoisStatusObserver(list: List<MapIcon>) {
        // A new list replaces the previous list's observer and markers.
        sharedViewModel.observePoisStatus().removeObservers(viewLifecycleOwner)
        hidePois()
        // The status observer captures list, so switching POIs off and back on redraws this same
        // list.
        sharedViewModel.observePoisStatus().observe(viewLifecycleOwner, {
            if (it) {
                showPois(list)
            } else {
                hidePois()
            }
        })
    }

    private fun hideTails() {
        // The flag is cleared before the rebuild. The rebuild with null removes the current
        // polylines and adds none.
        showTail = false
        preparePolylineTails(null)
    }

    private fun showTail() {
        showTail = true
        // deviceList is never null, so this always rebuilds from the latest active devices.
        deviceList?.let { preparePolylineTails(it) }
    }

    private fun hidePois() {
        // Removes the markers from the map, then resets the stored list so that a second hide has
        // nothing left to remove.
        mapFragmentViewModel.getPoisMarkerList().forEach {
            it.remove()
        }
        mapFragmentViewModel.setPoisMarkersList(mutableListOf())
    }

    /**
     * A POI whose coordinates give no LatLng is skipped by the return inside the builder. The
     * markers added are stored so that hidePois can remove them later.
     */
    private fun showPois(list: List<MapIcon>) {
        val tempList = mutableListOf<Marker>()
        list.forEach {
            val pos = LocationHelper.getLatLngFromCoordinates(it.coordinates)
            val marker = mGoogleMap.addMarker(
                MarkerOptions()
                    .title(it.name)
                    .position(pos ?: return@forEach)
                    .icon(it.iconBitmapDescriptor)
            )
            marker?.let { it1 -> tempList.add(it1) }
        }


        mapFragmentViewModel.setPoisMarkersList(tempList)
    }

    private fun setNotifButtonStateObserver() {
        // While the bottom navigation is shown, the notifications button becomes a close button
        // that clears the selected device and hides the navigation. Once the navigation is hidden,
        // the bell icon and the usual drawer click come back and the name card is hidden.
        sharedViewModel.observeBottomNavigationStatus().observe(this, {
            if (it) {
                requireView().findViewById<FloatingActionButton>(R.id.fabNotificationsDrawer).setImageResource(R.drawable.ic_close_black)
                requireView().findViewById<FloatingActionButton>(R.id.fabNotificationsDrawer).setOnClickListener { _ ->
                    sharedViewModel.setSelectedDevice(null)
                    sharedViewModel.showBottomNavigation(false)
                }
                hideDirectionsButton()
            } else {
                hideMarkerName()
                requireView().findViewById<FloatingActionButton>(R.id.fabNotificationsDrawer).setImageResource(R.drawable.ic_notifications_primary)
                requireView().findViewById<FloatingActionButton>(R.id.fabNotificationsDrawer).setOnClickListener { _ ->
                    sharedViewModel.setOnNavigationButtonClick(requireView().findViewById<FloatingActionButton>(R.id.fabNotificationsDrawer).id)
                }
            }
        })
    }

    private fun setOnDeviceSelectObserver() {
        // The directions button is hidden for every change. A selected device opens the bottom
        // navigation, shows its name and speed and zooms to level 16. A null value only hides the
        // name card.
        sharedViewModel.observeSelectedDevice().observe(viewLifecycleOwner, {
            hideDirectionsButton()
            if (it != null) {
                Log.i("fdsfsdfdff", "setOnDeviceSelectObserver speed: ${it.speed}")
                sharedViewModel.showBottomNavigation(true)
                showMarkerNameAndSpeed(it.name, it.speed, it.unit_of_distance)
                zoomIn(LatLng(it.lat, it.lng))
            } else hideMarkerName()
        })
    }

    private fun setMarkersObserver() {
        sharedViewModel.observeDevicesListForMarkers().observe(viewLifecycleOwner, {
            // The first list creates the manager; every later list empties it before new items are
            // added.
            if (clusterManager == null) clusterManager = ClusterManager(context, mGoogleMap)
            else clusterManager!!.clearItems()
            clusterManager!!.renderer = MarkerObjectRender(context, mGoogleMap, clusterManager!!)
            clusterManager!!.clearItems()
            // Camera-idle and marker-click events go to the cluster manager, so it re-clusters
            // after camera moves and handles marker taps.
            mGoogleMap.setOnCameraIdleListener(clusterManager)
            mGoogleMap.setOnMarkerClickListener(clusterManager)

            // Only devices whose device_data.active is 1 are kept; a device with null device_data
            // is dropped.
            deviceList = it.filter { it.device_data?.active == 1 }.toMutableList()

            // Tails are built from every active device, including those that the latitude filter
            // below keeps off the cluster.
            preparePolylineTails(deviceList)

            // Devices at latitude 0.0 get no marker.
            val tempList = deviceList.filter { it.lat != 0.0 }.toMutableList()

            clusterManager!!.addItems(tempList)
            clusterManager!!.cluster()

            // A cluster tap zooms one whole level in over 300 ms: at zoom 11.4 the target is
            // floor(12.4), which is 12. Returning true marks the click as handled.
            clusterManager!!.setOnClusterClickListener {
                it.position?.let { position ->
                    mGoogleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            position,
                            floor(mGoogleMap.cameraPosition.zoom + 1)
                        ),
                        300,
                        null
                    )
                }
                true
            }

            // Tapping a device marker only selects it; the selected-device observer then moves the
            // camera and shows the name card.
            clusterManager!!.setOnClusterItemClickListener {
                sharedViewModel.setSelectedDevice(it)
                true
            }

            // Fitting uses only devices with both coordinates non-zero. With two or more, the
            // camera fits their bounds; with exactly one, it zooms to level 8 on that device.
            val filteredTempList = deviceList.filter { it.lng != 0.0 && it.lat != 0.0 }
            if(filteredTempList.isNotEmpty()) {
                if (filteredTempList.size > 1) {
                    if(firstAutoZoom) {
                        val builder = LatLngBounds.Builder()
                        for (device in filteredTempList) {
                            builder.include(device.position)
                        }
                        val bounds = builder.build()

                        val width = resources.displayMetrics.widthPixels
                        val height = resources.displayMetrics.heightPixels
                        // Padding is 10% of the screen width, so a 1080 px wide screen gives 108
                        // px on each side.
                        val padding = (width * 0.10).toInt()

                        // The bounds are fitted to the full display size taken from
                        // displayMetrics, not to the size of the MapView.
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding))
                        firstAutoZoom = false
                    }
                } else {
                    if(firstAutoZoom) {
                        mGoogleMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                filteredTempList[0].position,
                                8.0f
                            )
                        )
                        firstAutoZoom = false
                    }
                }
            }
        })

        // Fresh data for the selected device recentres the camera at level 16 and refreshes the
        // name card, but only while a device with an id above 0 is selected.
        sharedViewModel.observeSelectedDeviceNewInfo().observe(viewLifecycleOwner, {
            val selected = sharedViewModel.observeSelectedDevice().value
            if(selected != null && selected.id > 0) {
                zoomIn(LatLng(it.lat, it.lng))
                showMarkerNameAndSpeed(it.name, it.speed, it.unit_of_distance)
            }
        })


        // The device with the same id is replaced by the new one, or the new one is appended if no
        // device has that id. With [A, B] and a new B' that has B's id, the list becomes [A, B'].
        // Posting this list runs the marker observer again, which rebuilds the clusters and the
        // tails.
        sharedViewModel.deviceActive.observe(viewLifecycleOwner, {
            it?.let { activeDevice ->
                sharedViewModel.observeDevicesListForMarkers().value?.let { devices ->
                    val device = devices.find { it.id == activeDevice.id }
                    val updatedList = devices - device
                    sharedViewModel.setDevicesMarkersList((updatedList + activeDevice).filterNotNull().toMutableList())
                }
            }
        })
    }

    /**
     * A null or blank name leaves the card untouched. Speed is shown only when it is above 0 and a
     * unit is given: "km" selects the kph string and any other unit the mph string, so "Truck" at
     * 60 km reads "Truck (60 " plus that string plus ")". Otherwise the card shows only the name.
     */
    private fun showMarkerNameAndSpeed(name: String?, speed: Int?, unitOfDistance: String?) {
        if (name?.isNotBlank() == true) {

            if (speed != null && speed > 0 && unitOfDistance?.isNullOrBlank() == false) {

                if (unitOfDistance == "km") {
                    requireView().findViewById<TextView>(R.id.tvMarkerName).text =
                        "$name ($speed ${getString(R.string.kph)})"
                } else {
                    requireView().findViewById<TextView>(R.id.tvMarkerName).text =
                        "$name ($speed ${getString(R.string.mph)})"
                }

            } else
                requireView().findViewById<TextView>(R.id.tvMarkerName).text = name

            requireView().findViewById<CardView>(R.id.cvMarkerNameContainer)
                .visibility = View.VISIBLE
        }
    }

    private fun hideMarkerName() {
        // INVISIBLE keeps the card's layout space, so the views around it do not shift.
        requireView().findViewById<CardView>(R.id.cvMarkerNameContainer).visibility = View.INVISIBLE
    }

    /**
     * Tails are rebuilt from scratch on every call. New options are built in the background; on
     * the UI thread the old polylines are removed and the new lines added, by the latest call
     * only. Passing null clears every tail and draws nothing.
     */
    private fun preparePolylineTails(devicesList: List<Device>?) {
        // The rebuild number is taken on the calling thread, before any background work starts.
        val rebuild = ++tailsRebuilds

        // The polyline options are built on a background thread and stored on the Device objects
        // themselves. The Map objects are touched only inside uiThread.
        doAsync {
            devicesList.let { devices ->
                if (devices != null) {
                    devices.forEach {
                        // Only devices with more than two tail points get new options in this
                        // pass.
                        if (it.tail.size > 2) {
                            var tempList = mutableListOf<LatLng>()
                            it.tail.forEach {
                                // Points that are missing either coordinate are skipped.
                                if (it.lat != null && it.lng != null) {
                                    tempList.add(LatLng(it.lat!!.toDouble(), it.lng!!.toDouble()))
                                }
                            }

                            // tail_color goes through Color.parseColor, for example "#FF0000"
                            // gives red; a device with no colour gets green.
                            val tailColor = it.device_data?.tail_color?.let { colorString -> Color.parseColor(colorString) }
                                ?: Color.GREEN

                            var polylineOptions = PolylineOptions()
                                .width(5f)
                                .color(tailColor)

                            tempList.forEach {
                                if (showTail) {
                                    polylineOptions.add(it)
                                }
                            }

                            it.polylineOptions = polylineOptions
                        }
                    }
                }

                // draw the prepared tails on the map
                uiThread {
                    // A later call has started since: its own block draws.
                    if (rebuild != tailsRebuilds) return@uiThread
                    // Polylines from the previous drawn rebuild are removed before any new one is
                    // added.
                    if (previosDevicesList.size > 0) {
                        previosDevicesList.forEach { it.polyline?.remove() }
                        previosDevicesList.clear()
                    }
                    // Every device is recorded, even without options, so the next rebuild can
                    // remove whatever it draws. When devices is null nothing is recorded and
                    // nothing is drawn.
                    devices?.forEach { device ->
                        device.polylineOptions?.let { options ->
                            device.polyline = mGoogleMap.addPolyline(options)
                        }
                        previosDevicesList.add(device)
                    }
                }
            }
        }
    }

    private fun setDevicesObserver() {
        sharedViewModel.devicesCallResult.observe(viewLifecycleOwner, {
        })
    }

    private fun setGeofencesVisabilityObserver() {
        // Applies the status to the polygons and labels already built; before any geofence exists,
        // the stored list is null and nothing changes.
        sharedViewModel.geofencesStatus().observe(viewLifecycleOwner, {
            val finalGeofences = mapFragmentViewModel.getGeofencesFinalList()
            val status = it
            finalGeofences?.forEach {
                it.actualGeofence.isVisible = status
                it.actualPolygonText.isVisible = status
            }
        })

        sharedViewModel.tailsStatus().observe(viewLifecycleOwner, {

        })
    }

    private fun setGeofenceWithTextObserver() {
        // Only polygons with more than two points are drawn. Each label marker is tagged with its
        // GeofenceWithText, and the stored list is updated after each geofence is added.
        mapFragmentViewModel.getGeofencesWithText().observe(this, Observer { geofencesWithText ->
            val tempList = mutableListOf<FinalGeofence>()
            geofencesWithText.forEach {
                if (it.polygone.points.size > 2) {
                    val actualPolygon = mGoogleMap.addPolygon(it.polygone)
                    val actualPolygonText = mGoogleMap.addMarker(it.markerAsText)
                    actualPolygonText?.tag = it

                    val finalGEfence = FinalGeofence(actualPolygon, actualPolygonText!!)

                    // A new geofence takes the current visibility status, or is visible if no
                    // status has been posted yet.
                    val geofencesVisibilityStatus = sharedViewModel.geofencesStatus().value
                    if (geofencesVisibilityStatus != null) {
                        finalGEfence.actualGeofence.isVisible = geofencesVisibilityStatus
                        finalGEfence.actualPolygonText.isVisible = geofencesVisibilityStatus
                    } else {
                        finalGEfence.actualGeofence.isVisible = true
                        finalGEfence.actualPolygonText.isVisible = true
                    }

                    tempList.add(finalGEfence)
                    mapFragmentViewModel.setGeofencesList(tempList)
                }
            }

        })
    }

    private fun setErrorMessageObserver() {
        sharedViewModel.errorMessage().observe(viewLifecycleOwner, {
            Toast.makeText(requireActivity(), it, Toast.LENGTH_SHORT).show()
        })
    }

    private fun setGeofencesObserver() {
        // Once final geofences exist, every item is skipped, so polygons are built only once.
        // Items with null or empty coordinates are skipped too, and so is any geofence whose
        // active value is not 1.
        sharedViewModel.geofences().observe(viewLifecycleOwner, { geofenceItems ->
            val tempList = mutableListOf<GeofenceWithText>()
            geofenceItems.forEach {
                if (geofenceItems == null) return@forEach
                else {
                    if (mapFragmentViewModel.getGeofencesFinalList() != null || it.coordinates == null || it.coordinates == "") return@forEach
                    if (it.active == null || it.active != 1) return@forEach
                    tempList.add(prepareGeofences(it))
                }
            }
            mapFragmentViewModel.setGeofencesWithTextList(tempList)

        })
    }

    /**
     * The coordinates are parsed once, and the same point list is used for both the label marker
     * and the polygon. The caller has already checked that coordinates is not null.
     */
    private fun prepareGeofences(gef: Geofence): GeofenceWithText {
        val lstLatLngMargin = LocationHelper.parseCoordinatesJson(gef.coordinates!!)
        val marker = LocationHelper.getPolygonTextMarkerOptions(gef, lstLatLngMargin)
        val polygon = LocationHelper.getPolygonOptions(gef, lstLatLngMargin)
        return GeofenceWithText(polygon, marker)
    }

    private fun setNotificationClickObserver() {
        // Any previous notification marker is removed first. Events with a null or 0.0 latitude or
        // longitude get no marker. The marker is tagged with its event, so its info window offers
        // no directions.
        sharedViewModel.selectedEvent.observe(viewLifecycleOwner, Observer { notificationEvent ->
            hideDirectionsButton()
            hideNotificationMarker()
            if (notificationEvent != null) {
                val latitude = notificationEvent.latitude
                val longitude = notificationEvent.longitude
                val name = notificationEvent.name
                if (latitude != null && longitude != null && latitude != 0.0 && longitude != 0.0) {
                    notificationMarkerPosition = LatLng(latitude, longitude)
                    val icon = BitmapDescriptorFactory.fromResource(R.drawable.test_marker)
                    notificationMarker = mGoogleMap.addMarker(
                        MarkerOptions()
                            .position(notificationMarkerPosition!!)
                            .title(name)
                            .snippet(name)
                            .icon(icon)

                    )!!
                    notificationMarker!!.tag = notificationEvent
                    zoomIn(notificationMarker!!)
                }
            }

        })
    }

    private fun hideNotificationMarker() {
        hideDirectionsButton()
        notificationMarker?.let {
            it.hideInfoWindow()
            it.remove()
        }
    }

    /**
     * Centres on the position at zoom 16, used for device selection and for device updates.
     */
    private fun zoomIn(position: LatLng) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16f))
    }

    /**
     * Zooms to level 10, and opens the marker's info window only when the animation finishes; a
     * cancelled animation leaves it closed.
     */
    private fun zoomIn(marker: Marker) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 10f), object : GoogleMap.CancelableCallback {
            override fun onFinish() {
                marker.showInfoWindow()
            }

            override fun onCancel() {
            }
        })
    }

    private fun zoomOut(position: LatLng) {
        // Centres on the position at zoom 15.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))
    }

    /**
     * The plus and minus buttons move the camera one zoom level in or out.
     */
    private fun prepareMapControls(mGoogleMap: GoogleMap) {
        requireView().findViewById<FloatingActionButton>(R.id.fabPlus).setOnClickListener {
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn())
        }

        requireView().findViewById<FloatingActionButton>(R.id.fabMinus).setOnClickListener {
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut())
        }
    }

    /**
     * Does nothing until the map is ready. Value 1 gives the normal map with normal_map_style, 2
     * hybrid, 3 satellite, 4 terrain, and 5 the normal map with dark_map_style. Any other value,
     * including null, leaves the map unchanged.
     */
    private fun setMapType(value: Int?) {
        if(isMapReady) {
            when (value) {
                1 -> {
                    mGoogleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                    mGoogleMap.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(
                            requireContext(),
                            R.raw.normal_map_style
                        )
                    )
                }
                3 -> {
                    mGoogleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
                4 -> {
                    mGoogleMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
                }
                2 -> {
                    mGoogleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
                5 -> {
                    mGoogleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                    mGoogleMap.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(
                            requireContext(),
                            R.raw.dark_map_style
                        )
                    )
                }
            }
        }
    }
}
