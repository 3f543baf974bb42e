/*
 * Shows a list of Alert records as rows with a name, an update time, an active radio button and
 * edit and delete buttons. Lists are submitted through ListAdapter and diffed by DIFF.
 * onBindViewHolder hands each item and the three constructor callbacks to ViewHolder.bindData, and
 * every click goes straight back to the host through those callbacks.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.alerts.Alert
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class AlertsAdapter(
    private val onEditClick: (alert: Alert) -> Unit,
    private val onDeleteClick: (alert: Alert) -> Unit,
    private val onActiveClick: (alert: Alert) -> Unit,
) :
    ListAdapter<Alert, AlertsAdapter.ViewHolder>(
        DIFF
    ) {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Listeners are set again on every bind, so a recycled row always reports the item it
         * currently shows.
         */
        fun bindData(item: Alert, onEditClick: (alert: Alert) -> Unit,
                     onDeleteClick: (alert: Alert) -> Unit, onActiveClick: (alert: Alert) -> Unit) {
            itemView.findViewById<TextView>(R.id.tvAlertName).text = item.name
            itemView.findViewById<TextView>(R.id.tvAlertDate).text = item.updatedAt

            // Only an active value of exactly 1 shows as checked.
            itemView.findViewById<RadioButton>(R.id.rbActive).isChecked = item.active == 1

            // Toggle the active flag and report the change
            itemView.findViewById<RadioButton>(R.id.rbActive).setOnClickListener {
                // Flips the flag on the listed object itself, so the object passed to
                // onActiveClick carries the new value; any value other than 1 becomes 1.
                item.active = if (item.active == 1) 0 else 1
                // A RadioButton click can check the button but never uncheck it, so the state is
                // set again from the new flag to show a switch from 1 to 0.
                itemView.findViewById<RadioButton>(R.id.rbActive).isChecked = item.active == 1
                onActiveClick(item)
            }

            itemView.findViewById<FloatingActionButton>(R.id.fabEdit).setOnClickListener {
                onEditClick(item)
            }

            itemView.findViewById<FloatingActionButton>(R.id.fabDelete).setOnClickListener {
                onDeleteClick(item)
            }
        }
    }

    companion object {
        private val DIFF: DiffUtil.ItemCallback<Alert> = object : DiffUtil.ItemCallback<Alert>() {
            override fun areItemsTheSame(oldItem: Alert, newItem: Alert): Boolean {
                // Rows are matched by alert id, so an alert whose fields change keeps its row.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Alert, newItem: Alert): Boolean {
                // Every field is compared, so a changed active flag or update time redraws the row.
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_alert, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindData(item, onEditClick, onDeleteClick, onActiveClick)

    }
}
