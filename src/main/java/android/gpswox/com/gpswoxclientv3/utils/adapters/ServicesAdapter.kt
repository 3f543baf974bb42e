/*
 * Lists a device's services in a RecyclerView as rows of name and value. Each submitted list is
 * diffed with DIFF_CALLBACK. Only rows whose id is new, or whose name or value changed, are bound
 * again through ViewHolder.bindData.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.devices.Service
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class ServicesAdapter : ListAdapter<Service, ServicesAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Service>() {
            override fun areItemsTheSame(oldItem: Service, newItem: Service): Boolean {
                // An id found in both lists keeps its view, which is animated as a move if its
                // position changed.
                return oldItem.id == newItem.id
            }

            // A row with the same id is rebound when its name or value differs.
            override fun areContentsTheSame(oldItem: Service, newItem: Service): Boolean {
                return oldItem.value == newItem.value && oldItem.name == newItem.name
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_service, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindData(item)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up on every bind because the holder keeps no references to them, and
         * value is shown exactly as given.
         */
        fun bindData(service: Service) {
            itemView.findViewById<TextView>(R.id.tvServiceName).text = service.name
            itemView.findViewById<TextView>(R.id.tvServiceValue).text = service.value
        }
    }
}
