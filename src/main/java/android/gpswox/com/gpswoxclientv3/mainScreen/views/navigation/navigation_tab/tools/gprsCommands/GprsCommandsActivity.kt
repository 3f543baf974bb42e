/*
 * Lets the user send a GPRS command to a tracking device. The device is either picked from a list
 * that the view model fetches or taken from the DEVICE_ID extra, and then one of that device's
 * commands is picked. Choosing a command fills llDynamicLayoutContainer with one input view per
 * attribute, and a selector input stores its chosen value as a ParameterToSend tag under
 * R.id.VIEW_TAG. On send, these tags are gathered from the container's children into a map for
 * viewModel.sendCommand. Results come back through the view model's LiveData streams, which
 * setObservers turns into toasts and selectors.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands.DevicesGpr
import android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands.DeviceCommandsResponse
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.forEach
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.jetbrains.anko.selector

class GprsCommandsActivity : AppCompatActivity() {
	
	/**
	 * Created on first access and scoped to this activity through ViewModelProviders, so it and
	 * its loaded data outlive configuration changes.
	 */
	private val viewModel: GprsCommandsViewModel by lazy {
		ViewModelProviders.of(this).get(GprsCommandsViewModel::class.java)
	}
	
	companion object {
		/**
		 * Intent extra key under which a caller may pass an Int device id.
		 */
		const val DEVICE_ID = "device_id_incoming"
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_gprs_commands)

		// Get device ID if available
		val deviceId = intent?.extras?.getInt(DEVICE_ID) ?: 0

		// Bundle.getInt yields 0 when the key is missing, so 0 means no device was passed. With a
		// device, the picker is hidden and that device's commands load at once.
		if (deviceId != 0) {
			findViewById<LinearLayout>(R.id.llDeviceSelectContainer).visibility = View.GONE
			viewModel.getSelectedDeviceCommands(deviceId.toString())
		} else {
			getData()
		}
		// Observers are attached after the requests start; LiveData still hands its latest value
		// to an observer once the activity becomes active.
		setNavigation()
		setObservers()
	}
	
	private fun setObservers() {
		viewModel.observeErrorMessage().observe(this, Observer {
			Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
		})
		viewModel.observeSuccessStatus().observe(this, Observer {
			if (it) {
				Toast.makeText(this, R.string.gprsCommandSent, Toast.LENGTH_SHORT).show()
			}
		})
		viewModel.observerCommandsData().observe(this, Observer {
			setDeviceSelector(it.devicesGprs)
		})
		viewModel.observeDeviceCommands().observe(this, Observer {
			setCommandsSelector(it)
		})
	}
	
	/**
	 * Each call replaces the button's click listener, so the commands of a newly picked device
	 * take over. titles shares its indexes with commands, which lets the dialog's index pick the
	 * matching command.
	 */
	private fun setCommandsSelector(commands: List<DeviceCommandsResponse>) {
		val titles = commands.map {
			it.title
		}
		findViewById<CardView>(R.id.cvButtonSelectCommand).setOnClickListener {
			selector("Select Command", titles) { dialog, i ->
				viewModel.selectedCommand = commands[i]
				prepareViewBySelectedCommand(commands[i])
			}
		}
		findViewById<LinearLayout>(R.id.llCommandsSelectorContainer).visibility = View.VISIBLE
	}
	
	private fun prepareViewBySelectedCommand(selected: DeviceCommandsResponse) {
		// Clearing first keeps the inputs and tags of a previously chosen command out of the next
		// send.
		findViewById<LinearLayout>(R.id.llDynamicLayoutContainer).removeAllViews()
		if (!selected.attributes.isNullOrEmpty()) {
			for (attribute in selected.attributes!!) {
				// Attribute types other than these three get no view and so add nothing to the
				// command.
				when (attribute.type) {
					"select" -> {
						val view = layoutInflater.inflate(R.layout.dynamic_selector, null)
						findViewById<LinearLayout>(R.id.llDynamicLayoutContainer).addView(view)
						view.findViewById<TextView>(R.id.tvSelectorText).text = attribute.title
						view.findViewById<CardView>(R.id.cvSelectorButton).setOnClickListener { _ ->
							val options = attribute.options.map { option ->
								option.title
							}
							// Until an option is picked the view carries no tag, so sendCommand
							// leaves this parameter out entirely.
							selector("Select ${attribute.title}", options) { _, which ->
								view.findViewById<TextView>(R.id.tvSelectorText).text = options[which]
								view.setTag(R.id.VIEW_TAG, ParameterToSend(attribute.name, attribute.options[which].id))
							}
						}
					}
					"string" -> {
						val view = layoutInflater.inflate(R.layout.dynamic_input_single_line, null)
						findViewById<LinearLayout>(R.id.llDynamicLayoutContainer).addView(view)

						view.findViewById<TextInputLayout>(R.id.tilSingleLine).hint = attribute.title
						view.findViewById<TextInputEditText>(R.id.tilEtSingleLine).setText(attribute.default)

						view.findViewById<TextInputEditText>(R.id.tilEtSingleLine).onTextChange(
							CommandStringChange(view, attribute)
						)
					}
					"text" -> {
						val view = layoutInflater.inflate(R.layout.dynamic_text, null)
						findViewById<LinearLayout>(R.id.llDynamicLayoutContainer).addView(view)

						view.findViewById<TextInputLayout>(R.id.tilContainer).hint = attribute.title
						view.findViewById<TextInputEditText>(R.id.etInput).setText(attribute.default)
						view.findViewById<TextView>(R.id.tvHint).text = attribute.description

						view.findViewById<TextInputEditText>(R.id.etInput).onTextChange(
							CommandTextChange(view, attribute)
						)
					}
				}
			}
		}
	}
	
	private fun setDeviceSelector(devicesGprs: List<DevicesGpr>) {
		// Shows how many devices can receive GPRS commands.
		findViewById<TextView>(R.id.tvDevicesCount).text = devicesGprs.size.toString()
		val titles = devicesGprs.map { device->
			device.value
		}
		findViewById<CardView>(R.id.cvButtonSelectDevices).setOnClickListener {
			// The device's name is shown; its id is what the view model receives.
			selector("Select Device", titles) { dialog, i ->
				viewModel.getSelectedDeviceCommands(devicesGprs[i].id.toString())
			}
		}
	}
	
	private fun getData() {
		viewModel.getData()
	}
	
	private fun setNavigation() {
		findViewById<FloatingActionButton>(R.id.fabBack).setOnClickListener {
			finish()
		}
		
		findViewById<FloatingActionButton>(R.id.fabSend).setOnClickListener {
			sendCommand()
		}
	}
	
	private fun sendCommand() {
		val commandToSend = mutableMapOf<String, Any>()
		// Collect the parameters stored as tags on the dynamic input views
		findViewById<LinearLayout>(R.id.llDynamicLayoutContainer).forEach {
			val parameter = it.getTag(R.id.VIEW_TAG)
			// Only direct children of the container are read, and only those with a tag
			// contribute. If two carry the same parameter name, the later child wins: tags (a,1)
			// then (a,2) yield {a=2}.
			if (parameter !== null) {
				parameter as ParameterToSend
				commandToSend[parameter.parameter] = parameter.value
			}
		}
		// The map is passed on even when empty, for example when no selector has been used yet.
		viewModel.sendCommand(commandToSend)
	}
}
