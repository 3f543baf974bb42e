/*
 * Screen where the user picks devices and an SMS template, edits the message and sends it.
 * onCreate asks the view model for data, wires the back and send buttons, then subscribes to four
 * view-model streams. Errors are shown as toasts, a true send status closes the screen, a device
 * list builds the multi-choice device dialog and a template list fills the template picker. Device
 * choices reach the view model when the dialog's OK is pressed, while the send button passes only
 * the message text, so the view model must already hold the chosen devices.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.smsCommand

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.commands.smsCommands.Data
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import kotlinx.android.synthetic.main.activity_sms_commands.*
import org.jetbrains.anko.selector

class SmsCommandsActivity : AppCompatActivity() {

    /**
     * Created on first use, and ViewModelProviders scopes it to this activity so it outlives
     * configuration changes.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(SmsCommandsViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_commands)
        getData()
        setNavigation()
        setObservers()
    }

    private fun setObservers() {

        viewModel.observeErrorMessage().observe(this, Observer { message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        })

        // A false status is not shown here directly; it is turned into a generic error through
        // setGlobalError.
        viewModel.observeSuccessStatus().observe(this, Observer { status ->
            if (status) {
                finish()
            }else{
                val error = getString(R.string.something_wrong)
                viewModel.setGlobalError(error)
            }
        })

        // Each non-null list rebuilds the device dialog and replaces the button's click listener,
        // so a later list discards earlier ticks.
        viewModel.observeDevicesList().observe(this, Observer { devicesList ->

            if (devicesList != null) {
                setDeviceSelector(devicesList)
            }
        })

        // The first template is preloaded into the title and message field, while an empty or null
        // list leaves both unchanged and installs no picker.
        viewModel.observeAllTemplates().observe(this, Observer { allTemplates ->

            if (allTemplates != null && allTemplates.isNotEmpty()) {
                val firstTemplate = allTemplates.first()
                tvButtonTemplate.text = firstTemplate.title
                etSmsMessage.setText(firstTemplate.message)
                setTemplatesSelector(allTemplates)
            }
        })
    }

    /**
     * Titles are collected in the same order as templates, so the index the picker returns maps
     * straight back to its template; picking one overwrites any edits in the message field.
     */
    private fun setTemplatesSelector(templates: List<Data>) {

        val templateStringList = arrayListOf<String>()

        for (template in templates) {
            templateStringList.add(template.title)
        }

        cvButtonSelectTemplate.setOnClickListener {

            selector("Templates", templateStringList) { _, i ->
                tvButtonTemplate.text = templates[i].title
                etSmsMessage.setText(templates[i].message)
            }
        }


    }

    /**
     * Builds one dialog per device list, and its checked array lives as long as that dialog, so
     * ticks persist between openings; a row's position in the list is what ties it to its device.
     */
    private fun setDeviceSelector(devices: List<Device>) {

        val devicesNames = arrayListOf<String>()
        devices.let {devicesList ->
            for (device in devicesList) {
                devicesNames += device.name!!
            }
        }

        val builder =
            AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.selectDevices))

        val checkedDevicesArray = BooleanArray(devicesNames.size){false}

        // A device passed in by its id starts ticked and selected.
        val incoming = devices.indexOfFirst { it.id == intent.getIntExtra("device_id_incoming", 0) }
        // If the extra is missing it defaults to 0, so only a device with id 0 would match; when
        // nothing matches, nothing starts ticked.
        if (incoming >= 0) {
            checkedDevicesArray[incoming] = true
            viewModel.setSelectedDevices(arrayListOf(devices[incoming]))
            tvSelectedDevicesNumber.text = "1"
        }

        builder.setMultiChoiceItems(devicesNames.toTypedArray(),checkedDevicesArray
        ){dialog, which, isChecked ->

            checkedDevicesArray[which] = isChecked

        }

        // Example: with rows A, B and C and rows A and C ticked, indices 0 and 2 are collected,
        // devices[0] and devices[2] go to the view model and the count reads 2.
        builder.setPositiveButton("OK"){dialog, _ ->

            val selectedDevices = arrayListOf<Int>()

            for (i in checkedDevicesArray.indices){
                if (checkedDevicesArray[i]){
                    selectedDevices.add(i)
                }
            }

            // Map the checked rows back to their devices by place, so devices that share a name
            // are each chosen once.
            val finalSelectedDevices = arrayListOf<Device>()

            for (i in selectedDevices.indices){
                val device = devices.getOrNull(selectedDevices[i])
                device?.let { finalSelectedDevices.add(it) }
            }

            viewModel.setSelectedDevices(finalSelectedDevices)
            // Counts the resolved devices, one for each ticked row.
            tvSelectedDevicesNumber.text = finalSelectedDevices.size.toString()
        }

        // Cancel only closes the dialog, and ticks toggled before it stay in the checked array for
        // the next OK.
        builder.setNegativeButton(getString(R.string.cancel), null)

        val dialog:AlertDialog = builder.create()

        cvButtonSelectDevices.setOnClickListener {
            dialog.show()
        }

    }

    private fun getData() {
        viewModel.getData()
    }

    private fun setNavigation() {

        fabBack.setOnClickListener { finish() }
        // Sends only the text; the target devices are whatever was last passed to
        // setSelectedDevices.
        fabSend.setOnClickListener {

            viewModel.sendSmsCommand(etSmsMessage.text.toString())
        }
    }
}
