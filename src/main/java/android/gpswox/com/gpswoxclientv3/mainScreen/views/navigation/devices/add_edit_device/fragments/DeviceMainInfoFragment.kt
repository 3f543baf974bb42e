/*
 * Edits a device's name, IMEI, expiration date and marker icon, keeping every value in an
 * AddEditSharedViewModel owned by the host activity rather than in the fragment. On start it fills
 * the inputs from the view model, then attaches listeners that write each edit back, then observes
 * the view model's view/edit flags to show, hide or lock each input. The marker icon is chosen in
 * IconSelectActivity, started with request code 199, and its result is stored in the view model in
 * onActivityResult.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.fragments

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditSharedViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.IconSelectActivity
import android.gpswox.com.gpswoxclientv3.models.edit_device.ArrowsColorsModel
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_device_main_info.*
import kotlinx.android.synthetic.main.fragment_device_main_info.view.*
import java.util.Calendar

class DeviceMainInfoFragment : Fragment() {

    /**
     * Set in onCreateView; setListeners reads views through it, so it must run after inflation.
     */
    private lateinit var rootView:View

    /**
     * Resolved lazily against the activity, so every fragment of the same activity shares one
     * instance; activity!! throws if this is first read before the fragment is attached.
     */
    private val sharedViewModel: AddEditSharedViewModel by lazy {
        ViewModelProviders.of(activity!!).get(AddEditSharedViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_device_main_info, container, false)
        return rootView
    }

    /**
     * Prefilling before the watchers are attached keeps these setText calls from echoing back into
     * the view model; observers come last and are bound to viewLifecycleOwner.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        checkForData()
        setListeners()
        setObservers()
    }

    private fun checkForData(){
        // An empty string counts as "no value", and such fields are left untouched; only the name
        // is also checked for null.
        if (sharedViewModel.getDeviceName() != null && sharedViewModel.getDeviceName()!= ""){
            etObjectName.setText(sharedViewModel.getDeviceName())
        }
        if (sharedViewModel.getDeviceImei() != ""){
            etObjectImei.setText(sharedViewModel.getDeviceImei())
        }
        if (sharedViewModel.getDeviceExpirationDate() != ""){
            // Inside this branch the condition is always true, so a stored date always checks the
            // box and shows the date row.
            cbHasExpiration.isChecked = sharedViewModel.getDeviceExpirationDate() != ""
            llDateExpiration.visibility = View.VISIBLE
            etObjectExpirationDate.setText(sharedViewModel.getDeviceExpirationDate())
        }
    }

    private fun setListeners(){
        rootView.etObjectName.addTextChangedListener(object : TextWatcher{

            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Each change writes the whole current text, so the view model mirrors the field after
            // every keystroke.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                p0?.let {
                    sharedViewModel.setDeviceName(it.toString())
                }
            }

        })

        rootView.etObjectImei.addTextChangedListener(object : TextWatcher{

            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                p0?.let {
                    sharedViewModel.setDeviceImei(it.toString())
                }
            }

        })

        rootView.etObjectExpirationDate.addTextChangedListener(object : TextWatcher{

            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // This also fires when the date picker calls setText, so a picked date reaches the
            // view model twice with the same value.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                p0?.let {
                    sharedViewModel.setDeviceExpirationDate(it.toString())
                }
            }

        })

        // Unchecking clears the stored date to "", but the text field itself is not cleared.
        rootView.cbHasExpiration.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked){
                llDateExpiration.visibility = View.VISIBLE
            }else{
                llDateExpiration.visibility = View.GONE
                sharedViewModel.setDeviceExpirationDate("")
            }
        }

        // The picker always opens on today's date, not on the date already in the field.
        ivDatePicker.setOnClickListener {
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                    requireContext(), DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        // the picker's month is zero-based
                        val date = "$year-${monthOfYear + 1}-$dayOfMonth"
                        sharedViewModel.setDeviceExpirationDate(date)
                        etObjectExpirationDate.setText(date)
                    }, year, month, day)
            datePickerDialog.show()
        }

        btnMarkerImage.setOnClickListener {
            val intent = Intent(activity, IconSelectActivity::class.java)
            // An icon id of 0 is read as "no regular icon", so the current arrow settings go to
            // the picker as JSON instead.
            if (sharedViewModel.getDeviceIconId() != 0){
                intent.putExtra("icon_id_extra", sharedViewModel.getDeviceIconId())
            }else{
                intent.putExtra("arrow_json_extra", Gson().toJson(sharedViewModel.getDeviceArrowInfo()))
            }
            startActivityForResult(intent, 199)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("onResult", "onActivityResult called")
        when (requestCode) {
            199 -> {
                Log.e("onResult", "ICON_ID_REQUEST_CODE called")
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        Log.e("onResult", "RESULT_OK called")
                        // The result extra is either an Int icon id or a String of arrow JSON; a
                        // value of any other type, or a missing one, changes nothing.
                        data?.extras?.get("icon_result_data")?.let { iconIdData ->
                            if (iconIdData is Int){
                                // Falls back to "icon" when the picker sends no type.
                                val type = data.extras?.getString("icon_result_type", "icon")
                                Toast.makeText(requireActivity(), "Device icon id: $iconIdData", Toast.LENGTH_SHORT).show()
                                Log.e("onResult", "$iconIdData called")
                                sharedViewModel.setDeviceIconId(type!!, iconIdData)
                            }else if (iconIdData is String){
                                try {
                                    // Gson returns null for empty input, which becomes a default
                                    // ArrowsColorsModel; malformed JSON throws and is caught
                                    // below, leaving the view model unchanged.
                                    sharedViewModel.setDeviceArrowIconData(Gson().fromJson(iconIdData, ArrowsColorsModel::class.java)?:ArrowsColorsModel())
                                }catch (error:Exception){
                                    Toast.makeText(requireActivity(), "Error while getting arrow data", Toast.LENGTH_SHORT).show()
                                    Log.e("Exception", "Exception : $error")
                                    Log.e("Exception", "CustomEventData : $iconIdData")
                                }
                            }
                        }
                    }
                    // Cancelling only shows a message; the view model keeps whatever icon state it
                    // had. Other result codes are ignored.
                    Activity.RESULT_CANCELED -> {
                        Log.e("onResult", "RESULT_CANCELED called")
                        Toast.makeText(requireActivity(), "Device icon will be arrow, because not selected", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else -> {
                // Any other request code is only reported.
                Toast.makeText(requireActivity(), "Result else, code $requestCode", Toast.LENGTH_SHORT).show()
                Log.e("onResult", "Result else, code $requestCode")
            }
        }
    }

    /**
     * Each input has a view flag and an edit flag, observed separately; null is treated as false
     * by the == true checks. The view flag shows or hides the input, while the edit flag always
     * makes it visible and toggles whether it is enabled, so whichever flag emits last decides
     * visibility.
     */
    private fun setObservers(){
        sharedViewModel.getDeviceNameView().observe(viewLifecycleOwner, Observer {
            if (it == true){
                tiObjectName.visibility = View.VISIBLE
            }else{
                tiObjectName.visibility = View.GONE
            }
        })

        sharedViewModel.getDeviceNameEdit().observe(viewLifecycleOwner, Observer {
            if (it == true){
                tiObjectName.visibility = View.VISIBLE
                etObjectName.isEnabled = true
            }else{
                tiObjectName.visibility = View.VISIBLE
                etObjectName.isEnabled = false
            }
        })

        sharedViewModel.getDeviceImeiView().observe(viewLifecycleOwner, Observer {
            if (it == true){
                tiObjectImei.visibility = View.VISIBLE
            }else{
                tiObjectImei.visibility = View.GONE
            }
        })

        sharedViewModel.getDeviceImeiEdit().observe(viewLifecycleOwner, Observer {
            if (it == true){
                tiObjectImei.visibility = View.VISIBLE
                etObjectImei.isEnabled = true
            }else{
                tiObjectImei.visibility = View.VISIBLE
                etObjectImei.isEnabled = false
            }
        })

        // The expiration flags act only on the checkbox; the date row's visibility follows the
        // checkbox listener and checkForData.
        sharedViewModel.getDeviceExpirationDateView().observe(viewLifecycleOwner, Observer {
            if (it == true){
                cbHasExpiration.visibility = View.VISIBLE
            }else{
                cbHasExpiration.visibility = View.GONE
            }
        })

        sharedViewModel.getDeviceExpirationDateEdit().observe(viewLifecycleOwner, Observer {
            if (it == true){
                cbHasExpiration.visibility = View.VISIBLE
                cbHasExpiration.isEnabled = true
            }else{
                cbHasExpiration.visibility = View.VISIBLE
                cbHasExpiration.isEnabled = false
            }
        })
    }
}
