/*
 * Shows the drive and stop periods of a device's history. The owner submits Item objects and gets
 * each tapped one back through listener. ViewHolder is inner so that its rows can reach that
 * listener.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.history.Item
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** The history timeline: one row per drive or stop, with when it began, how long it took and how far it went. */
class HistoryTimelineAdapter(private val listener: (Item) -> Unit) :
    ListAdapter<Item, HistoryTimelineAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Item>() {
            // A period keeps its identity by rawTime, so the diff treats two items with the same
            // rawTime as one row.
            override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean = oldItem.rawTime == newItem.rawTime

            override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_history_timeline, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Item) {
            val context = itemView.context
            // A status of 1 is a drive; every other value shows as a stop.
            itemView.findViewById<TextView>(R.id.tvHistoryStatus).text =
                context.getString(if (item.status == 1) R.string.history_drive else R.string.history_stop)
            itemView.findViewById<TextView>(R.id.tvHistoryTime).text = item.show
            // A drive joins time, distance and top speed with " · ", while a stop shows only its
            // time.
            itemView.findViewById<TextView>(R.id.tvHistoryDetails).text =
                if (item.status == 1) "${item.time} · ${item.distance} · ${item.topSpeed}" else item.time
            // The whole row is the tap target.
            itemView.setOnClickListener { listener(item) }
        }
    }
}
