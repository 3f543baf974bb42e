/*
 * Shows checklist row images loaded from their URLs, each with its own delete button. A long press
 * on a photo asks the caller to open it full size. A tap on the delete button asks the caller to
 * remove it. The adapter never edits its own list, so a removal appears only after the caller
 * submits a new list. DiffUtil keys photos on id and rebinds a photo when its URL changes.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.services.checklist.RowImage
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class PhotoWithDeleteAdapter(
    private val delete: (RowImage) -> Unit,
    private val openFullView: (RowImage) -> Unit,
) : ListAdapter<RowImage, PhotoWithDeleteAdapter.ViewHolder>(DIFF_CALLBACK) {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData(
            image: RowImage,
            delete: (RowImage) -> Unit,
            openFullView: (RowImage) -> Unit,
        ) {
            itemView.apply {
                // Glide ties the request to the view's context. Loading into the same ImageView on
                // rebind replaces any earlier request for that view.
                Glide.with(this@ViewHolder.itemView.context).load(image.url)
                    .into(findViewById<ImageView>(R.id.ivPhoto))

                findViewById<ImageView>(R.id.ivPhoto).setOnLongClickListener {
                    openFullView(image)
                    // Returning true consumes the long press, so it is not also delivered as a
                    // click.
                    true
                }

                findViewById<Button>(R.id.btnDeletePhoto).setOnClickListener {
                    delete(image)
                }
            }

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_image_with_delete,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindData(item, delete, openFullView)
    }

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<RowImage>() {
            override fun areItemsTheSame(
                oldItem: RowImage,
                newItem: RowImage
            ): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: RowImage,
                newItem: RowImage
            ): Boolean {
                return oldItem.url == newItem.url
            }
        }
    }
}
