/*
 * Shows service checklist templates in a RecyclerView, each row with edit and delete buttons. A
 * list given to submitList is diffed with DIFF. Rows that are new or changed are then bound by
 * onBindViewHolder, which passes the row's TemplateData and the two constructor callbacks to
 * ViewHolder.bindData.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.services.checklist.TemplateData
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ServiceTemplateAdapter(
    private val onEditClick: (TemplateData) -> Unit,
    private val onDeleteClick: (TemplateData) -> Unit
) : ListAdapter<TemplateData, ServiceTemplateAdapter.ViewHolder>(
    DIFF
) {
    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<TemplateData>() {
            override fun areItemsTheSame(oldItem: TemplateData, newItem: TemplateData): Boolean {
                // Templates are matched by id, so a template renamed under the same id keeps its
                // view and is rebound rather than removed and inserted.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: TemplateData, newItem: TemplateData): Boolean {
                // Only the sizes of the template lists are compared, not their contents.
                return oldItem.templateData.size == newItem.templateData.size &&
                        oldItem.name == newItem.name &&
                        oldItem.type == newItem.type
            }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(
                parent.context
            )
                .inflate(R.layout.item_service_template_edit, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindData(item, onEditClick, onDeleteClick)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(
            item: TemplateData,
            onEditClick: (TemplateData) -> Unit,
            onDeleteClick: (TemplateData) -> Unit
        ) {
            itemView.findViewById<TextView>(R.id.tvTemplateName).text = item.name
            // When getCorrectItemType returns null, the type line shows this fixed text instead of
            // staying blank.
            itemView.findViewById<TextView>(R.id.tvTemplateType).text =
                getCorrectItemType(item.type) ?: "Unknown type"
            // Listeners are set again on each bind and replace those from the row's previous item,
            // so a recycled view reports the template it now shows.
            itemView.findViewById<FloatingActionButton>(R.id.fabEdit).setOnClickListener {
                onEditClick(item)
            }
            itemView.findViewById<FloatingActionButton>(R.id.fabDelete).setOnClickListener {
                onDeleteClick(item)
            }
        }
    }
}
