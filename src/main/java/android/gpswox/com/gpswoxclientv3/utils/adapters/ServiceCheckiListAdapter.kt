/*
 * Lists checklist Data entries as cards built from the item_service_edit layout, showing each
 * entry's name and a type label and colouring completed checklists green. The two callbacks passed
 * to the constructor reach each row through onBindViewHolder. A tap on the card goes to
 * onItemClick and a tap on the delete button goes to onDeleteClick, both with that row's Data.
 * Lists come in through submitList and are compared with DIFF.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.services.checklist.Data
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ServiceCheckiListAdapter(
    private val onItemClick: (Data) -> Unit,
    private val onDeleteClick: (Data) -> Unit,
) : ListAdapter<Data, ServiceCheckiListAdapter.ViewHolder>(DIFF) {
    companion object {
        private val DIFF =
            object : DiffUtil.ItemCallback<Data>() {
                override fun areItemsTheSame(oldItem: Data, newItem: Data): Boolean {
                    return oldItem.id == newItem.id
                }

                override fun areContentsTheSame(oldItem: Data, newItem: Data): Boolean {
                    // Returning false treats every entry that kept its id as changed, so each new
                    // list rebinds all of its matched rows, not only those whose fields differ.
                    return false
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

        holder.bindData(item, onItemClick, onDeleteClick)
    }

    inner class ViewHolder(private val binding: View) : RecyclerView.ViewHolder(binding) {
        fun bindData(
            item: Data,
            onItemClick: (Data) -> Unit,
            onDeleteClick: (Data) -> Unit
        ) {
            binding.apply {
                // The layout is shared with ServiceEditAdapter, whose edit button has no use here,
                // so it is hidden on every bind.
                findViewById<FloatingActionButton>(R.id.fabEdit).hide()
                findViewById<TextView>(R.id.tvServiceName).text = item.name
                // The type label goes into the expiration-date TextView of the shared layout; when
                // getCorrectItemType returns null the row reads "Unknown type".
                findViewById<TextView>(R.id.tvExpirationDate).text =
                    getCorrectItemType(item.type) ?: "Unknown type"
                findViewById<FloatingActionButton>(R.id.fabDelete).setOnClickListener {
                    onDeleteClick(item)
                }

                setOnClickListener {
                    onItemClick.invoke(item)
                }

                // A non-null completedAt marks the checklist as done and turns its card green;
                // any other card gets the plain card colour back, as a reused row may be green.
                if (item.completedAt != null) {
                    findViewById<CardView>(R.id.cvContainer).setCardBackgroundColor(
                        context.color(R.color.material_green400)
                    )
                } else findViewById<CardView>(R.id.cvContainer).setCardBackgroundColor(
                    context.color(R.color.cardview_light_background)
                )
            }
        }
    }
}
