/*
 * Shows a list of strings as device rows: each row has the string as its name, a fixed date and
 * speed, a green or red status, and a checked or unchecked selector. The status comes from
 * counter, which every bind raises, so it follows the order in which rows are bound rather than
 * their position. Tapping a row toggles its selector, and the selector's listener then rewrites
 * the name with the new state.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters.testing

import android.gpswox.com.gpswoxclientv3.R
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_device.view.*

class testingAdapter() : ListAdapter<String, testingAdapter.ViewHolder>(DIFF_CALLBACK) {

    // Every ViewHolder shares this field because ViewHolder is an inner class. It starts at 0 and
    // only grows, once per bind.
    var counter : Int = 0

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<String>() {
            // Strings have no separate id, so identity and contents are both plain equality. A
            // changed string is therefore diffed as one removal plus one insertion.
            override fun areItemsTheSame(
                oldItem: String,
                newItem: String
            ): Boolean = oldItem == newItem

            override fun areContentsTheSame(
                oldItem: String,
                newItem: String
            ): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            ViewHolder = ViewHolder(
                    LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_device, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dev = getItem(position)
        holder.bind(dev)
    }

    inner class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(dev : String) {

            view.tvDeviceName.text = dev
            view.tvCreationDate.text = "2019-01-02 15:34:33"
            view.tvDeviceSpeed.text = "55 kmh"
            // The previous item's listener must not fire when this item's checked state is set.
            view.rbDeviceSelect.setOnCheckedChangeListener(null)
            // Traced order: binds made with counter 0 and 1 take the red branch, 2 takes green, 3
            // red, 4 green. Counter 0 is excluded explicitly because 0%2 is 0.
            if (counter != 0 && counter%2 == 0) {
                view.llStatusColor.setBackgroundColor(ContextCompat.getColor(view.context,R.color.material_green500))
                view.ivEngineStatus.visibility  = View.VISIBLE
                view.rbDeviceSelect.isChecked = true
            } else {
                view.llStatusColor.setBackgroundColor(ContextCompat.getColor(view.context,R.color.material_red500))
                view.ivEngineStatus.visibility  = View.INVISIBLE
                view.rbDeviceSelect.isChecked = false
            }

            view.setOnClickListener {
                view.rbDeviceSelect.isChecked =  !view.rbDeviceSelect.isChecked
            }

            // This listener is attached after isChecked is set above, so setting the initial state
            // neither logs nor renames the row. Later taps on the row reach it through the click
            // listener.
            view.rbDeviceSelect.setOnCheckedChangeListener { r, isChecked ->
                if(view.rbDeviceSelect.isChecked) {
                    Log.e("testAdapter",dev + " = true")
                    view.tvDeviceName.text = dev + " = true"
                } else {
                    Log.e("testAdapter",dev + " = false")
                    view.tvDeviceName.text = dev + " = false"
                }
            }

            counter ++
        }
    }

}
