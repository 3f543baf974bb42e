/*
 * Lists devices as check boxes for the group dialog. The owner submits Device objects with
 * submitList, and each tick writes straight into that object's selected field. The owner learns
 * the choice by reading selected from its own list, since there is no callback.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** The devices of the add/edit group dialog; ticking a row marks its device as selected. */
class GroupDevicesSelectAdapter : ListAdapter<Device, GroupDevicesSelectAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Device>() {
            // Rows are the same device by id, and they redraw when the name or the tick changes.
            override fun areItemsTheSame(oldItem: Device, newItem: Device) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: Device, newItem: Device) =
                oldItem.name == newItem.name && oldItem.selected == newItem.selected
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_group_device, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(device: Device) {
            val checkBox = itemView.findViewById<CheckBox>(R.id.cbGroupDevice)
            // The listener is dropped before isChecked is set. Otherwise a reused row's old
            // listener would write this device's tick into the device that row showed before.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.text = device.name
            checkBox.isChecked = device.selected
            checkBox.setOnCheckedChangeListener { _, checked -> device.selected = checked }
        }
    }
}
