/*
 * Lists service Data entries on item_service_edit cards with the service name and its expiresDate
 * text, plus edit and delete buttons. Each bind sets fresh listeners that pass the row's own Data
 * to onEditClick or onDeleteClick. Because of this, a recycled card never calls back with an item
 * it showed before. Lists come in through submitList and are compared by DIFF.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.annotation.SuppressLint
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.services.Data
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ServiceEditAdapter(
    private val onEditClick: (Data) -> Unit,
    private val onDeleteClick: (Data) -> Unit,
) : ListAdapter<Data, ServiceEditAdapter.ViewHolder>(DIFF) {
    companion object {
        private val DIFF =
            object : DiffUtil.ItemCallback<Data>() {
                override fun areItemsTheSame(oldItem: Data, newItem: Data): Boolean {
                    return oldItem.id == newItem.id
                }

                @SuppressLint("DiffUtilEquals")
                override fun areContentsTheSame(oldItem: Data, newItem: Data): Boolean {
                    // Items are matched by id, and a matched entry is rebound only when Data's own
                    // equals reports a difference.
                    return oldItem == newItem
                }
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding =
            LayoutInflater.from(parent.context).inflate(R.layout.item_service_edit, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        holder.bindData(item, onEditClick, onDeleteClick)
    }

    inner class ViewHolder(private val binding: View) : RecyclerView.ViewHolder(binding) {
        fun bindData(
            item: Data,
            onEditClick: (Data) -> Unit,
            onDeleteClick: (Data) -> Unit,
        ) {
            binding.apply {
                findViewById<TextView>(R.id.tvServiceName).text = item.name
                findViewById<TextView>(R.id.tvExpirationDate).text = item.expiresDate
                // ServiceCheckiListAdapter hides the edit button of this shared layout, but here
                // it is wired up and never shown or hidden. It therefore keeps the visibility the
                // layout gives it.
                findViewById<FloatingActionButton>(R.id.fabEdit).setOnClickListener {
                    onEditClick(item)
                }
                findViewById<FloatingActionButton>(R.id.fabDelete).setOnClickListener {
                    onDeleteClick(item)
                }
            }
        }
    }
}
