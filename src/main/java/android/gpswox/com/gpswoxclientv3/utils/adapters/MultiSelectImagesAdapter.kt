/*
 * Shows selectable images, each with a name and a drawable, and highlights selected entries while
 * dimming unselected ones. A tap hands the item to the caller's listener. The adapter never
 * changes selection itself, so the caller must submit a new list with updated isSelected flags
 * before the view changes. DiffUtil matches items by imageId and rebinds them only when isSelected
 * differs.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.graphics.Color
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.SelectableTypeImage
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class MultiSelectImagesAdapter(
    private val listener: (item: SelectableTypeImage) -> Unit
) : ListAdapter<SelectableTypeImage, MultiSelectImagesAdapter.ViewHolder>(DIFF_CALLBACK) {


    /**
     * The list is wrapped in a new ArrayList because ListAdapter skips diffing when it is handed
     * the list instance it already holds. Without the copy, a caller that mutates one list and
     * resubmits it would see no update. A null list passes through and clears the items.
     */
    override fun submitList(list: MutableList<SelectableTypeImage>?) {
        super.submitList(list?.let { ArrayList(it) })
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData(selectableTypeImage: SelectableTypeImage, listener: (item: SelectableTypeImage) -> Unit) {

            itemView.findViewById<LinearLayout>(R.id.llRoot_s).setOnClickListener {
                listener(selectableTypeImage)
            }

            // Both branches set the background and the alpha, because a recycled holder keeps the
            // styling of the item it last showed.
            if (selectableTypeImage.isSelected) {
                itemView.findViewById<LinearLayout>(R.id.llChildContainer_s).background =
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.ll_border_blue
                    )
                itemView.findViewById<LinearLayout>(R.id.llChildContainer_s).alpha = 1.0f
            } else {
                itemView.findViewById<LinearLayout>(R.id.llChildContainer_s).setBackgroundColor(
                    Color.TRANSPARENT
                )
                itemView.findViewById<LinearLayout>(R.id.llChildContainer_s).alpha = 0.6f
            }
            itemView.findViewById<TextView>(R.id.tvImageName_s).text = selectableTypeImage.name
            itemView.findViewById<ImageView>(R.id.ivImage_s)
                .setImageResource(selectableTypeImage.imageId)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_selectable_image_small, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindData(item, listener)
    }

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SelectableTypeImage>() {
            override fun areItemsTheSame(
                oldItem: SelectableTypeImage,
                newItem: SelectableTypeImage
            ): Boolean {
                return oldItem.imageId == newItem.imageId
            }

            override fun areContentsTheSame(
                oldItem: SelectableTypeImage,
                newItem: SelectableTypeImage
            ): Boolean {
                // Only the selection flag counts as content, so a changed name or drawable under
                // the same imageId is not rebound.
                return oldItem.isSelected == newItem.isSelected
            }
        }
    }
}
