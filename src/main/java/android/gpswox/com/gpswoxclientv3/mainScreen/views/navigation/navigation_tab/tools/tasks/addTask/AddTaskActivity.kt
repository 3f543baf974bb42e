/*
 * Collects the fields of a new task on one screen and returns the finished task to the calling
 * screen as JSON. Text watchers, selector dialogs, chained date and time pickers and a
 * place-picker screen each write straight into the view model's addTaskItem, so the item fills in
 * whatever order the user touches the controls. onCreate wires the close and save buttons, the
 * input listeners and the LiveData observers, then asks the view model to load devices and
 * priorities; the device and priority buttons only get click handlers once those lists arrive.
 * Saving hides the save button: an error message shows it again, while a save object ends the
 * screen with RESULT_OK.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks.addTask

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks.placePicker.PlacePickerActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks.placePicker.PlacePickerData
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.gpswox.android.Tasks.addTask.AddTaskViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_add_task.*
import org.jetbrains.anko.selector

class AddTaskActivity : AppCompatActivity() {

    /**
     * Created on first use and scoped to this activity through ViewModelProviders, so addTaskItem
     * keeps its values across configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(AddTaskViewModel::class.java)
    }

    companion object {
        const val DATA_OBJECT = "data_object_save"
        /**
         * The two request codes let onActivityResult tell a pickup place result from a delivery
         * place result.
         */
        const val REQUEST_PICKUP_ADDRESS = 91
        const val REQUEST_DELIVERY_ADDRESS = 92
        /**
         * These four type codes only need to be distinct; a click listener passes one through
         * showDateTimePicker into setDate, which uses it to pick the label and field to fill.
         */
        const val PICKUP_FROM_TIME = -44
        const val PICKUP_TO_TIME = -2
        const val DELIVER_FROM_TIME = 1
        const val DELIVER_TO_TIME = 2
    }

    /**
     * Output has a 24-hour clock with zero padding, so a pick of hour 9 and minute 5 ends in
     * "09:05".
     */
    private val dateFormatFull = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    private val dateFormatDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val dateFormatTime = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_task)

        setNavigation()
        setListeners()
        setObservers()
        getDataForEditing()

    }

    private fun setObservers() {

        // Each delivered list replaces the button's click listener, so the selector always shows
        // the latest list. Names are unwrapped with !!, so every device needs a non-null name or
        // mapping throws.
        viewModel.observeDevicesList().observe(this, Observer { devices ->
            val deviceList = devices?.map { it.name!! }

            cvBtnDevices.setOnClickListener {

                if (deviceList != null) {
                    // deviceList is mapped from devices in the same order, so the selected index i
                    // addresses the matching device.
                    selector("Devices", deviceList, { dialog, i ->

                        val device = devices[i]

                        tvSelectedDeviceValue.text = device.name
                        // If device_data or its id is null, toString stores the text "null" as the
                        // id.
                        viewModel.addTaskItem.device_id = device.device_data?.id.toString()

                    })
                }

            }


        })

        // Re-shows the save button that fabSave's click listener hid, so the user can try again
        // after a failed save.
        viewModel.observeErrorMessage().observe(this, Observer {
            fabSave.show()
            Toast.makeText(this, it.toString(), Toast.LENGTH_SHORT).show()
        })

        viewModel.observeTaskPriorities().observe(this, Observer { priorities ->

            cvBtnTaskPriority.setOnClickListener {

                // Unlike devices, priority titles are mapped on every click rather than once per
                // delivery.
                val taskPriorityList = priorities?.map { it.title }

                if (taskPriorityList != null) {
                    selector(
                        "Priorities",
                        taskPriorityList,
                        { _, i ->

                            val taskPriority = priorities[i]

                            tvSelectedTaskPriorityValue.text = taskPriority.title
                            viewModel.addTaskItem.priority = taskPriority.id.toString()

                        })
                }

            }

        })

        // The saved object is serialized with Gson into the activity's own launch intent under
        // DATA_OBJECT, which is handed back as the result before the screen closes.
        viewModel.observeSaveObject().observe(this, Observer {

            val parsed = Gson().toJson(it)
            intent.putExtra(DATA_OBJECT, parsed)
            setResult(Activity.RESULT_OK, intent)
            finish()

        })

    }

    /**
     * Starts both loads. Their results come back through the observers registered in setObservers,
     * which runs just before this in onCreate.
     */
    private fun getDataForEditing() {

        viewModel.getDevicesList()
        viewModel.getTaskPriorities()
    }

    private fun setListeners() {

        cvBtnTaskPickFromTime.setOnClickListener {

            showDateTimePicker(PICKUP_FROM_TIME)
        }

        cvBtnTaskPickToTime.setOnClickListener {

            showDateTimePicker(PICKUP_TO_TIME)
        }

        cvBtnTaskDeliverFromTime.setOnClickListener {

            showDateTimePicker(DELIVER_FROM_TIME)
        }

        cvBtnTaskDeliverToTime.setOnClickListener {

            showDateTimePicker(DELIVER_TO_TIME)
        }

        cvBtnTaskPickupAddress.setOnClickListener {

            val intent = Intent(this@AddTaskActivity, PlacePickerActivity::class.java)
            startActivityForResult(intent, REQUEST_PICKUP_ADDRESS)
        }

        cvBtnTaskDeliveryAddress.setOnClickListener {

            val intent = Intent(this@AddTaskActivity, PlacePickerActivity::class.java)
            startActivityForResult(intent, REQUEST_DELIVERY_ADDRESS)
        }

        // Every keystroke copies the whole current text into the item, so it always holds the
        // latest value without a separate read at save time.
        etTaskComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (s != null) {
                    viewModel.addTaskItem.comment = s.toString()
                }
            }
        })

        etTaskInvoiceNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (s != null) {
                    viewModel.addTaskItem.invoice_number = s.toString()
                }
            }
        })

        etTaskTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (s != null) {
                    viewModel.addTaskItem.title = s.toString()
                }
            }
        })

    }


    /**
     * Results other than RESULT_OK, such as a cancelled place picker, leave the item unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_PICKUP_ADDRESS -> {
                    // Both branches read the "pickup_address_info" extra. A missing extra skips
                    // the branch.
                    val fromGson = data?.getStringExtra("pickup_address_info")
                    if (fromGson != null) {
                        Log.e("data", fromGson)

                        var dataValue = Gson().fromJson(fromGson, PlacePickerData::class.java)

                        tvSelectedPickUpAddressValue.text = dataValue?.address
                        viewModel.addTaskItem.pickup_address = dataValue.address
                        // When latLng is null, the safe call yields null and toString stores the
                        // text "null" for both coordinates.
                        viewModel.addTaskItem.pickup_address_lat = dataValue.latLng?.latitude.toString()
                        viewModel.addTaskItem.pickup_address_lng = dataValue.latLng?.longitude.toString()
                    }

                }
            }

            when (requestCode) {
                REQUEST_DELIVERY_ADDRESS -> {
                    // The delivery branch reads the same extra key as the pickup branch and
                    // differs only in the label and item fields it fills.
                    var fromGSON = data?.getStringExtra("pickup_address_info")
                    if (fromGSON != null) {

                        Log.e("data", fromGSON)

                        var dataValue = Gson().fromJson(fromGSON, PlacePickerData::class.java)

                        tvSelectedDeliveryAddressValue.text = dataValue.address
                        viewModel.addTaskItem.delivery_address = dataValue.address
                        viewModel.addTaskItem.delivery_address_lat = dataValue.latLng?.latitude.toString()
                        viewModel.addTaskItem.delivery_address_lng = dataValue.latLng?.longitude.toString()
                    }
                }
            }
        }
    }

    /**
     * Closing finishes without calling setResult, so the caller gets Android's default cancelled
     * result and no task.
     */
    private fun setNavigation() {

        fabClose.setOnClickListener {

            finish()
        }

        fabSave.setOnClickListener {

            // Hiding the button blocks repeated taps while the save runs. The button only returns
            // through the error observer, because a successful save finishes the screen.
            fabSave.hide()
            viewModel.saveTask()
        }
    }

    /**
     * Opens a date dialog whose callback opens a time dialog. Only after both are confirmed does
     * setDate receive the combined value; cancelling either dialog changes nothing.
     */
    private fun showDateTimePicker(type: Int) {

        // This one Calendar supplies the dialogs' starting values and the minimum date, and is
        // then overwritten with the picked values.
        val currentDate = Calendar.getInstance(Locale.getDefault())

        val dialog = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

                TimePickerDialog(
                    this,
                    TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->

                        currentDate.set(Calendar.YEAR, year)
                        // DatePickerDialog reports months from zero, the same as Calendar.MONTH,
                        // so the value is stored without adjustment.
                        currentDate.set(Calendar.MONTH, monthOfYear)
                        currentDate.set(Calendar.DATE, dayOfMonth)
                        currentDate.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        currentDate.set(Calendar.MINUTE, minute)

                        setDate(type, currentDate)

                    }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), true
                ).show()

            }, currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH)
        )

        // Days before today are disabled, but the time dialog has no minimum, so an earlier time
        // today can still be picked.
        dialog.datePicker.minDate = currentDate.timeInMillis
        dialog.show()
    }

    /**
     * Writes the same formatted string to the visible label and to the matching item field, so
     * what is shown matches what is sent. Unknown type codes do nothing.
     */
    private fun setDate(type: Int, dateToSet: Calendar) {
        when (type) {
            PICKUP_FROM_TIME -> {
                tvPickFromTimeValue.text = dateFormatFull.format(dateToSet.time)
                viewModel.addTaskItem.pickup_time_from = dateFormatFull.format(dateToSet.time)
            }

            PICKUP_TO_TIME -> {
                tvPickToTimeValue.text = dateFormatFull.format(dateToSet.time)
                viewModel.addTaskItem.pickup_time_to = dateFormatFull.format(dateToSet.time)
            }

            DELIVER_FROM_TIME -> {
                tvDeliverFromTimeValue.text = dateFormatFull.format(dateToSet.time)
                viewModel.addTaskItem.delivery_time_from = dateFormatFull.format(dateToSet.time)
            }

            DELIVER_TO_TIME -> {
                tvDeliverToTimeValue.text = dateFormatFull.format(dateToSet.time)
                viewModel.addTaskItem.delivery_time_to = dateFormatFull.format(dateToSet.time)
            }
        }
    }

}
