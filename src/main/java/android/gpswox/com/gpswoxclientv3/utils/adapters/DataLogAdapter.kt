/*
 * Lists history Data entries as rows showing a time and a speed, with the speed followed by the
 * unit stored in shared preferences. Lists are diffed by time alone. onBindViewHolder passes each
 * item and the click listener to ViewHolder.bindData, and a tap on a row returns its Data to the
 * host.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.history.historyMessages.Data
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import net.alexandroid.shpref.ShPref

class DataLogAdapter(private val listener: (data: Data) -> Unit) :
    ListAdapter<Data, DataLogAdapter.ViewHolder>(
        DIFF_CALLBACK
    ) {

    companion object {
        val DIFF_CALLBACK: DiffUtil.ItemCallback<Data> = object : DiffUtil.ItemCallback<Data>() {
            override fun areItemsTheSame(oldItem: Data, newItem: Data): Boolean {
                // Entries are identified by their time, so two entries with equal times count as
                // the same row.
                return oldItem.time.equals(newItem.time)
            }

            override fun areContentsTheSame(oldItem: Data, newItem: Data): Boolean {
                // Contents also compare only the time, so an entry whose speed changes at the same
                // time is not rebound.
                return oldItem.time.equals(newItem.time)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_data_log, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindData(item, listener)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(data: Data, listener: (data: Data) -> Unit) {

            itemView.setOnClickListener {
                listener(data)
            }

            // Read on each bind, so a changed unit shows once rows are rebound; falls back to
            // "kph" when nothing is stored.
            val speedUnitSelected = ShPref.getString("speed_unit_selected", "kph")

            val time = itemView.context.getString(R.string.time) +" "+ data.time
            itemView.findViewById<TextView>(R.id.tvTime).text = time
            // For a speed of 45 with no stored unit, the text is the speed label, then " 45 kph".
            val speed = itemView.context.getString(R.string.speed) +" "+
                    data.speed +" "+ speedUnitSelected
            itemView.findViewById<TextView>(R.id.tvValue).text = speed


        }
    }
}
