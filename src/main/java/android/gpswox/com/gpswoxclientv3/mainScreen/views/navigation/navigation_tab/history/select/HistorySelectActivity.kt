/*
 * Lets the user pick a device and a start and end date-time, then opens the history details screen
 * with them as JSON. Selections collect in one DeviceHistoryData instance: the device dialog
 * writes device_id, and setDate writes the date and time strings for the chosen end. Devices are
 * read from the local database off the main thread, and the device card's listener is attached
 * only once they arrive. The range starts as today 00:00 to 23:59, and search refuses to proceed
 * until a device id above zero is set.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.select

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.base.BaseActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.HistoryDetailsActivity
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.history.SearchModel
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import ir.mirrajabi.searchdialog.SimpleSearchDialogCompat
import ir.mirrajabi.searchdialog.core.SearchResultListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class HistorySelectActivity : BaseActivity() {

    /**
     * Locale.US keeps digits and separators fixed whatever the device locale. Date and time parts
     * are stored separately, while the full form is only shown on screen.
     */
    private val dateFormatFull = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    private val dateFormatDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val dateFormatTime = SimpleDateFormat("HH:mm", Locale.US)

    private val appDatabase: AppDatabase by lazy { AppDatabase.getDatabase(this) }

    /**
     * Serialized whole when search is pressed, so its property names become the JSON keys.
     */
    private val finalSearchObject = DeviceHistoryData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_select)

        prepareDevicesSelect()
        setNavigation()
        presetDate()
    }

    private fun prepareDevicesSelect() {
        // Until this query returns, tapping the device card does nothing, because its click
        // listener has not been set yet.
        doAsync {
            val devices = appDatabase.devicesDao().getAllIndividualDevices()
            uiThread {
                prepareDeviceSelector(devices)
            }
        }
    }

    fun prepareDeviceSelector(devices: List<Device>) {
        val deviceSubmitNames = ArrayList<SearchModel>()
        for (device in devices) {
            deviceSubmitNames.add(SearchModel(device))
        }

        findViewById<CardView>(R.id.cvBtnSelectDevice).setOnClickListener {
            // The dialog searches over the SearchModel wrappers. The chosen item's device is
            // applied and the dialog is closed.
            SimpleSearchDialogCompat(
                this,
                getString(R.string.devices),
                getString(R.string.device_name),
                null,
                deviceSubmitNames,
                SearchResultListener<SearchModel> { dialog, item, position ->
                    setSelectedDevice(item.device)
                    dialog.dismiss()
                }).show()
        }
    }

    private fun setSelectedDevice(device: Device) {
        // The search button is shown only after a device has been chosen.
        findViewById<FloatingActionButton>(R.id.fabSearch).show()
        finalSearchObject.device_id = device.id
        findViewById<TextView>(R.id.tvSelectedDeviceName).text = device.name
    }

    private fun presetDate() {
        val calendar = Calendar.getInstance(Locale.US)
        // Seconds are left at their current values, but only hours and minutes are formatted, so
        // the range reads as today 00:00 to today 23:59.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        setDate(FROM_DATE, calendar)

        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        // Reusing the same Calendar for the end works because setDate formats it at once rather
        // than keeping the reference.
        setDate(TO_DATE, calendar)

        setDatePickListeners()
    }

    private fun setDatePickListeners() {
        findViewById<CardView>(R.id.cvBtnSelectDateFrom).setOnClickListener {
            showDateTimePicker(FROM_DATE)
        }

        findViewById<CardView>(R.id.cvBtnSelectDateTo).setOnClickListener {
            showDateTimePicker(TO_DATE)
        }
    }

    private fun showDateTimePicker(type: Int) {
        // The current time is the date dialog's initial day, the time picker's initial hour and
        // minute, and the latest selectable day.
        val calendar = Calendar.getInstance(Locale.US)

        val dateSetListener =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

                val timePickerDialog = TimePickerDialog(
                    this,
                    TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                        calendar.set(Calendar.MONTH, monthOfYear)
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        calendar.set(Calendar.HOUR_OF_DAY, hour)
                        calendar.set(Calendar.MINUTE, minute)
                        calendar.set(Calendar.YEAR, year)

                        setDate(type, calendar)
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true
                )
                timePickerDialog.show()

            }

        val dialog =
            DatePickerDialog(
                this, dateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
        dialog.datePicker.maxDate = calendar.timeInMillis

        // 60*60*24*14*1000 = 1,209,600,000 ms, or fourteen days, which still fits in an Int before
        // the Long subtraction. Days earlier than that cannot be picked.
        val twoWeeksAgo = calendar.timeInMillis - (60 * 60 * 24 * 14 * 1000)
        dialog.datePicker.minDate = (twoWeeksAgo)
        dialog.show()
    }

    private fun setDate(type: Int, calendar: Calendar) {
        val dateString = dateFormatDate.format(calendar.time)
        val timeString = dateFormatTime.format(calendar.time)

        // Any other type value is ignored, leaving both the stored strings and the labels
        // untouched.
        when (type) {
            TO_DATE -> {
                finalSearchObject.to_date = dateString
                finalSearchObject.to_time = timeString
                findViewById<TextView>(R.id.tvSelectedDateToValue).text =
                    dateFormatFull.format(calendar.time)
            }
            FROM_DATE -> {
                finalSearchObject.from_date = dateString
                finalSearchObject.from_time = timeString
                findViewById<TextView>(R.id.tvSelectedDateFromValue).text =
                    dateFormatFull.format(calendar.time)
            }
        }
    }

    private fun setNavigation() {
        findViewById<FloatingActionButton>(R.id.fabExit).setOnClickListener {
            finish()
        }

        findViewById<FloatingActionButton>(R.id.fabSearch).setOnClickListener {
            val json = Gson().toJson(finalSearchObject)
            // DeviceHistoryData starts at 0, so an id of zero or less means no device was chosen.
            // The JSON goes under the "data" extra.
            if (finalSearchObject.device_id > 0) {
                startActivity<HistoryDetailsActivity>("data" to json)
            } else {
                Toast.makeText(this, "Device not selected!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    class DeviceHistoryData {
        var device_id: Int = 0
        var from_date = ""
        var to_date = ""
        var from_time = ""
        var to_time = ""
    }

    companion object {
        const val TO_DATE = 1
        const val FROM_DATE = 2
    }

}
