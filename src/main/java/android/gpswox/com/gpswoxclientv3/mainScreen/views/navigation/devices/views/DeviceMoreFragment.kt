/*
 * Shows a bottom sheet of actions for one device, which arrives as a JSON string argument.
 * newInstance stores that JSON under "device". onCreateView parses it into `device` before it sets
 * the title and the click handlers; if the argument is missing or empty, it shows a toast and
 * dismisses instead. The view models are fetched in onActivityCreated, so the show-on-map handler
 * needs that step to have run. History actions build a from/to time range, serialize it and open
 * the history details screen, while the other actions pass the device id to command or edit
 * screens.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.views

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditObjectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.viewmodels.DeviceMoreViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.HistoryDetailsActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.select.HistorySelectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands.GprsCommandsActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.smsCommand.SmsCommandsActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.startActivity

class DeviceMoreFragment: BottomSheetDialogFragment() {

    private lateinit var rootView: View
    /**
     * Set only by validateArguments, so any read before a successful parse throws
     * UninitializedPropertyAccessException.
     */
    lateinit var device: Device
    private lateinit var sharedViewModel: MainFragmentsSharedViewModel
    private lateinit var viewModel: DeviceMoreViewModel

    /**
     * Locale.US makes the formatted digits and pattern independent of the device locale; the two
     * formats split one instant into separate date and time strings.
     */
    private val dateFormatDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val dateFormatTime = SimpleDateFormat("HH:mm", Locale.US)

    companion object {
        private const val TODAY_HISTORY = "today_history"
        private const val YESTERDAY_HISTORY = "yesterday_history"
        private const val WEEK_HISTORY = "week_history"

        // devInfo is expected to be Gson JSON of a Device; null or empty input makes the sheet
        // report an error and close.
        fun newInstance(devInfo: String): DeviceMoreFragment {
            val fragment = DeviceMoreFragment()
            val args = Bundle()
            args.putString("device", devInfo)
            fragment.arguments = args
            return fragment
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.device_more_fragment, container, false)
        // validateArguments must run first because initTitle and the click handlers read the
        // lateinit device.
        if (validateArguments(arguments)){
            initTitle(device.name)
            initButtons()
        }else{
            handleError()
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DeviceMoreViewModel::class.java)
        sharedViewModel = ViewModelProviders.of(activity!!).get(MainFragmentsSharedViewModel::class.java)
    }

    private fun initButtons() {
        rootView.findViewById<TextView>(R.id.tvShowOnMap).setOnClickListener {
            // The device is handed to the shared view model before the sheet closes, then the
            // drawers are asked to close.
            sharedViewModel.setSelectedDevice(device)
            dismiss()
            sharedViewModel.closeDrawers(true)
        }

        rootView.findViewById<TextView>(R.id.tvTodayHistory).setOnClickListener {
            openHistory(TODAY_HISTORY)
        }

        rootView.findViewById<TextView>(R.id.tvYesterdayHistory).setOnClickListener {
            openHistory(YESTERDAY_HISTORY)
        }

        rootView.findViewById<TextView>(R.id.tvWeekHistory).setOnClickListener {
            openHistory(WEEK_HISTORY)
        }

        rootView.findViewById<TextView>(R.id.tvSmsCommand).setOnClickListener {
            val id = device.id
            // The SMS screen, like the command screen, receives the device id under "device_id_incoming".
            startActivity<SmsCommandsActivity>("device_id_incoming" to id)
        }

        rootView.findViewById<TextView>(R.id.tvSendCommand).setOnClickListener {
            val id = device.id
            startActivity<GprsCommandsActivity>("device_id_incoming" to id)
        }

        rootView.findViewById<TextView>(R.id.tvEdit).setOnClickListener {
            // Unlike the command screens, the edit screen receives the id converted to a String
            // under "edit_device_extra".
            val intent = Intent(context, AddEditObjectActivity::class.java).putExtra("edit_device_extra", device.id.toString())
            doAsync {
                startActivity(intent)
            }
        }

    }

    /**
     * The range always ends at the current time. At 14:35, today gives 00:00 to 14:35 on the same
     * date. Yesterday gives 14:35 one day earlier to 14:35 now, a 24-hour window. Week starts
     * seven days back at 14:35. Any other type leaves the start equal to now.
     */
    private fun openHistory(selectedHistoryType: String) {
        val cal = Calendar.getInstance(Locale.US)

        when(selectedHistoryType){
            TODAY_HISTORY -> {
                // Seconds are not reset, but the HH:mm format drops them anyway.
                cal[Calendar.HOUR_OF_DAY] = 0
                cal[Calendar.MINUTE] = 0
            }
            YESTERDAY_HISTORY -> {
                cal.add(Calendar.DAY_OF_YEAR,-1)
            }
            WEEK_HISTORY ->{
                cal.add(Calendar.DAY_OF_YEAR, -7)
            }
        }

        val calNow = Calendar.getInstance(Locale.US)
        val datePickerData = HistorySelectActivity.DeviceHistoryData()

        datePickerData.device_id = device.id
        datePickerData.from_date = dateFormatDate.format(cal.time)
        datePickerData.from_time = dateFormatTime.format(cal.time)

        datePickerData.to_date = dateFormatDate.format(calNow.time)
        datePickerData.to_time = dateFormatTime.format(calNow.time)

        // The object goes through Gson, so the extra carries fields such as device_id, from_date
        // and to_time as one JSON string under "data".
        val dataStr = Gson().toJson(datePickerData)


        startActivity<HistoryDetailsActivity>("data" to dataStr)
    }

        /**
         * requireActivity throws if the fragment is not attached, so this runs only while the
         * sheet is attached.
         */
        private fun handleError() {
            Toast.makeText(requireActivity(), "Error getting bundle", Toast.LENGTH_SHORT).show()
            dismiss()
        }

    /**
     * A parsed device with a null name still takes the error path and closes the sheet.
     */
    private fun initTitle(name: String?) {
        if (name != null){
            rootView.findViewById<TextView>(R.id.tvDeviceTitle).text = name
        }else{
            handleError()
        }
    }

    /**
     * Returns true only when a bundle exists and its "device" string is non-null and non-empty;
     * each failing case logs its own message under the "devBottom" tag.
     */
    private fun validateArguments(arguments: Bundle?): Boolean {
        var valid = false

        if (arguments != null){
            if (arguments.getString("device") != null){
                val devString = arguments.getString("device")
                // An empty string reaches this branch and is logged with the "null" message.
                if (devString != null && devString != ""){
                    device = Gson().fromJson(devString, Device::class.java)
                    valid = true
                }else{
                    Log.e("devBottom", "dev json was null")
                }
            }else{
                Log.e("devBottom", "args device was null")
            }
        }else{
            Log.e("devBottom", "args null")
        }


        return valid
    }
}
