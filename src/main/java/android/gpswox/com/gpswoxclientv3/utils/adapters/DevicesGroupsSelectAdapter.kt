/*
 * Shows device groups as rows, each DevicesCallResult giving a title and the number of devices it
 * holds. Lists are diffed by id, with contents judged by title and item count. onBindViewHolder
 * passes each group and both constructor callbacks to ViewHolder.bindData. A tap on the row hands
 * the host the listed group itself, while the more icon hands it a copy made by
 * getDeviceGroupAssNew.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson

class DevicesGroupsSelectAdapter(
    private val listener: (deviceGroupItem: DevicesCallResult) -> Unit,
    private val listenerMore: (deviceGroupItem: DevicesCallResult) -> Unit
) :
    ListAdapter<DevicesCallResult, DevicesGroupsSelectAdapter.ViewHolder>(
        DIFF_CALLBACK
    ) {

    companion object {
        val DIFF_CALLBACK: DiffUtil.ItemCallback<DevicesCallResult> =
            object : DiffUtil.ItemCallback<DevicesCallResult>() {
                override fun areItemsTheSame(
                    oldItem: DevicesCallResult,
                    newItem: DevicesCallResult
                ): Boolean {
                    // Groups are matched by id using equals.
                    return oldItem.id.equals(newItem.id)
                }

                override fun areContentsTheSame(
                    oldItem: DevicesCallResult,
                    newItem: DevicesCallResult
                ): Boolean {
                    // A group whose devices change but keep the same count, such as one device
                    // swapped for another, is treated as unchanged and is not rebound.
                    return oldItem.title == newItem.title && oldItem.items.size == newItem.items.size
                }
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_devices_group, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindData(item, listener, listenerMore)
    }

    //Deep copy through a Gson round trip
    private fun getDeviceGroupAssNew(deviceGroupItem: DevicesCallResult): DevicesCallResult {
        // The group is written to JSON and parsed back into a new DevicesCallResult, so edits made
        // to the copy do not reach the listed group.
        val json: String = Gson().toJson(deviceGroupItem);
        //transform string to instance of your class
        return Gson().fromJson(json, DevicesCallResult::class.java);
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(
            deviceGroupItem: DevicesCallResult,
            listener: (deviceGroupItem: DevicesCallResult) -> Unit,
            listenerMore: (deviceGroupItem: DevicesCallResult) -> Unit
        ) {
            val devicesStr = "${itemView.context.getString(R.string.devices)} :"
            // With 3 items the count line reads as the devices label, a space, a colon, a space
            // and 3.
            val devices = "$devicesStr ${deviceGroupItem.items.size}"
            itemView.findViewById<TextView>(R.id.tvGroupName).text = deviceGroupItem.title
            itemView.findViewById<TextView>(R.id.tvDevicesCount).text = devices

            itemView.setOnClickListener {
                listener(deviceGroupItem)
            }

            itemView.findViewById<ImageView>(R.id.ivGroupItemMore).setOnClickListener {
                // The copy keeps changes made through the more action off the object that the list
                // and DIFF_CALLBACK still hold.
                listenerMore(getDeviceGroupAssNew(deviceGroupItem))
            }
        }
    }
}
