/*
 * Shows a list of Device items in a RecyclerView, inflating one item_device row per device and
 * sending row, "more" and select-button taps to three callbacks supplied by the caller.
 * ListAdapter diffs each submitted list with DIFF_CALLBACK, so rows are matched by id and rebound
 * only when a compared field changes. onBindViewHolder takes the item at the position and passes
 * it, with the callbacks, to ViewHolder.bind. bind fills the texts, sets view visibility from the
 * online state, colours the status strip, and checks the select button from device_data.active.
 * Tapping that button changes the Device object itself before its callback runs.
 */
package android.gpswox.com.gpswoxclientv3.utils

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setGone
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setVisible
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_device.view.*

class DevicesAdapter(
    private val clickListener: (device:Device) -> Unit,
    private val moreClickListener: (device:Device) -> Unit,
    private val checkClickListener: (device:Device) -> Unit
) : ListAdapter<Device, DevicesAdapter.ViewHolder>(DIFF_CALLBACK) {


    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Device>() {
            // Rows with the same id count as the same item, so a changed device is updated in
            // place rather than removed and re-inserted.
            override fun areItemsTheSame(oldItem: Device, newItem: Device): Boolean {
                return oldItem.id == newItem.id
            }
            // Only these six fields are compared, so a change to any other field, such as
            // device_data.active or stop_duration, does not by itself cause a rebind.
            override fun areContentsTheSame(oldItem: Device, newItem: Device): Boolean {
                return oldItem.name == newItem.name && oldItem.online == newItem.online
                        && oldItem.icon_color == newItem.icon_color
                        && oldItem.engine_status == newItem.engine_status
                        && oldItem.speed == newItem.speed
                        && oldItem.time == newItem.time
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies layout params for the inflated root.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = getItem(position)
        holder.bind(device,clickListener, moreClickListener, checkClickListener)
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(
            device: Device,
            clickListener: (device:Device) -> Unit,
            moreClickListener: (device:Device) -> Unit,
            checkClickListener: (device:Device) -> Unit
        ) {

            // For example, a speed of 42 with distance_unit_hour "km/h" gives "42 km/h".
            val speed = device.speed.toString() + " " + device.distance_unit_hour
            itemView.tvDeviceName.text = device.name
            itemView.tvCreationDate.text = device.time
            itemView.tvDeviceSpeed.text = speed

            // Rows are recycled, and each branch sets only some views. A view a branch leaves
            // alone keeps its visibility from the holder's previous bind, and an online value that
            // matches no branch changes nothing.
            when (device.online) {
                "ack" -> {
                    itemView.ivEngineStatus.setGone()
                    // Stop duration and speed are hidden only when stop_duration has text; when it
                    // is null or empty they stay as they were.
                    if (!device.stop_duration.isNullOrEmpty()) {
                        itemView.tvStopDuration.setGone()
                        itemView.tvDeviceSpeed.setGone()
                    }
                }
                "online" -> {
                    // The string built above always contains the separating space, so this
                    // condition is true on every bind.
                    if (speed.isNotEmpty()) itemView.ivEngineStatus.setVisible()
                    itemView.tvStopDuration.setGone()
                    itemView.tvDeviceSpeed.setVisible()
                }
                "offline" -> {
                    itemView.ivEngineStatus.setGone()
                    itemView.tvDeviceSpeed.setGone()
                }
                "engine" -> {
                    itemView.ivEngineStatus.setGone()
                    itemView.tvDeviceSpeed.setGone()
                }
            }

            // Colour names not listed here leave the strip's previous background in place.
            when (device.icon_color) {
                "green" -> itemView.llStatusColor.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.green
                    )
                )
                "blue" -> itemView.llStatusColor.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.blue
                    )
                )
                "red" -> itemView.llStatusColor.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.red
                    )
                )
                "yellow" -> itemView.llStatusColor.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.yellow
                    )
                )
                "orange" -> itemView.llStatusColor.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.orange
                    )
                )
                "black" -> itemView.llStatusColor.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.material_black
                    )
                )
            }

            var isDeviceActive = false
            // A null device_data, or any active value other than 1, shows the button unchecked.
            if (device.device_data?.active == 1) {
                isDeviceActive = true
            }
            itemView.rbDeviceSelect.isChecked = isDeviceActive

            // Each bind replaces the listener, so a recycled row reports the device that is bound
            // now.
            itemView.ivDeviceMore.setOnClickListener {
                moreClickListener(device)
            }

            // Toggle the device's active flag and mirror it in the radio button
            itemView.rbDeviceSelect.setOnClickListener {
                // The flag is flipped on the shared Device instance. When device_data is null
                // nothing changes, yet the callback below still runs.
                if (device.device_data?.active == 1) device.device_data?.active = 0 else device.device_data?.active = 1
                // This re-syncs the checked state with the flag after the tap, so the button shows
                // the stored value.
                itemView.rbDeviceSelect.isChecked = device.device_data?.active == 1
                // The callback sees the already-flipped active value.
                checkClickListener(device)
            }

            // Taps on the row outside the views with their own listeners go to clickListener.
            itemView.setOnClickListener {
                clickListener(device)
            }

        }
    }

}
