/*
 * Shows a set of selectable marker icons for a device, with each image fetched by Glide from the
 * server root plus the item's path. For each row, onBindViewHolder sets the selection color, then
 * the image, then the click handler. A tap passes only the item's id to listener. The highlight
 * moves only when the caller submits a list with updated isSelected flags. baseUrl is read from
 * ShPref once, when the adapter is built.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.edit_device.Rotating
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_marker_icon_select.view.*
import net.alexandroid.shpref.ShPref

class RotatingIconSelectAdapter(private val listener: (Int) -> Unit) :
    ListAdapter<Rotating, RotatingIconSelectAdapter.ViewHolder>(
        DIFF_CALLBACK
    ) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_marker_icon_select, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = getItem(position)
        // Both branches set a color, so a recycled row never keeps the previous item's highlight.
        holder.setSelectionStatus(item.isSelected)
        // Plain concatenation adds no separator, so the slash between root and path has to come
        // from one of the two strings.
        holder.loadImage(baseUrl + item.path)

        holder.onItemClick(item, listener)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * llSelectionContainer is a card, so the color goes through setCardBackgroundColor rather
         * than a plain background.
         */
        fun setSelectionStatus(status: Boolean) {

            if (status) {

                itemView.llSelectionContainer.setCardBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.primary
                    )
                )
            } else {

                itemView.llSelectionContainer.setCardBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.cardBackground
                    )
                )
            }
        }

        fun loadImage(url: String) {

            with(itemView) {

                Glide.with(this)
                    .load(url)
                    .into(ivImage)
            }
        }

        fun onItemClick(item: Rotating, listener: (Int) -> Unit) {

            // Only the id leaves the adapter; a listener that needs more of the Rotating must look
            // it up again.
            itemView.setOnClickListener { listener(item.id) }
        }

    }

    companion object {

        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Rotating>() {

            override fun areItemsTheSame(oldItem: Rotating, newItem: Rotating): Boolean {
                // Items are matched by id alone, so two entries with the same id would be treated
                // as one row.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Rotating, newItem: Rotating): Boolean {
                // Only isSelected is compared, so a new path with the same id and flag does not
                // reload the image.
                return oldItem.isSelected == newItem.isSelected
            }
        }
    }

    // Icon paths are relative to the server root, so the "/api" part of the stored URL is dropped
    private val baseUrl = ShPref
        .getString("base_app_url")
        .replace("/api", "")
}
