/*
 * Shows tasks in a RecyclerView, each row holding the title, invoice number, comment, pickup and
 * delivery time windows, and the two addresses. A new list given to submitList is diffed with
 * DIFF_CALLBACK, and new or changed rows are filled by ViewHolder.bindData from their TaskData.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskData
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class TaskAdapter: ListAdapter<TaskData, TaskAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<TaskData>() {
            // Tasks are matched by title alone, so two tasks with the same title in one list count
            // as the same item. A task whose title changes is removed and reinserted, not rebound.
            override fun areItemsTheSame(oldItem: TaskData, newItem: TaskData): Boolean = oldItem.title == newItem.title

            // Contents compare every field, so a task whose times, addresses or comment change
            // under the same title is rebound.
            override fun areContentsTheSame(oldItem: TaskData, newItem: TaskData): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_task, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindData(item)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(taskData: TaskData) {
            // Every text is set on each bind, so no field of a recycled row keeps a value from its
            // previous task. The comment is written into the view with the device identifier
            // status id.
            itemView.findViewById<TextView>(R.id.tvTitleSelf).text = taskData.title
            itemView.findViewById<TextView>(R.id.tvInvoiceNumberSelf).text = taskData.invoiceNumber
            itemView.findViewById<TextView>(R.id.textView_device_identifier_status).text = taskData.comment
            itemView.findViewById<TextView>(R.id.textView_details_pick_up_time_content_from_text).text = taskData.pickupTimeFrom
            itemView.findViewById<TextView>(R.id.textView_details_pick_up_time_to_content_to_text).text = taskData.pickupTimeTo
            itemView.findViewById<TextView>(R.id.textView_details_delivery_time_content_from_text).text = taskData.deliveryTimeFrom
            itemView.findViewById<TextView>(R.id.textView_details_delivery_time_content_to_text).text = taskData.deliveryTimeTo
            itemView.findViewById<TextView>(R.id.textView_details_pick_up_location_content_text).text = taskData.pickupAddress
            itemView.findViewById<TextView>(R.id.textView_details_delivery_location_content_text).text = taskData.deliveryAddress
        }
    }
}
