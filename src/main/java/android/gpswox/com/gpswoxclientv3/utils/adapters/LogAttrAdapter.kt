/*
 * Lists a device message's extra attributes as rows of name and value. The owner submits
 * OtherAttribute items, and DiffUtil compares them.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.history.historyMessages.OtherAttribute
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** The other values of a device message, each by its name. */
class LogAttrAdapter : ListAdapter<OtherAttribute, LogAttrAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<OtherAttribute>() {
            // Attributes are told apart by name, so the diff counts two with the same name as the
            // same row. A changed value still redraws that row, because the contents check
            // compares whole objects.
            override fun areItemsTheSame(oldItem: OtherAttribute, newItem: OtherAttribute): Boolean = oldItem.name == newItem.name

            override fun areContentsTheSame(oldItem: OtherAttribute, newItem: OtherAttribute): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_log_attr, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val attribute = getItem(position)
        // Views are looked up on every bind, since the holder keeps no references to them.
        holder.itemView.findViewById<TextView>(R.id.tvAttrName).text = attribute.name
        holder.itemView.findViewById<TextView>(R.id.tvAttrValue).text = attribute.value
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
