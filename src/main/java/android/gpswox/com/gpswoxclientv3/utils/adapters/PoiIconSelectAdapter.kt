/*
 * Shows a list of POI icons that the caller submits, and reports which one the user taps. Each row
 * loads its icon from the item's url with Glide, tints its container when shouldBeSelected is set,
 * and passes taps to the constructor callback. The adapter keeps no selection state of its own. To
 * move the highlight, the caller submits a new list with changed flags, and DIFF decides which
 * rows get rebound.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.poi.icons.PoiIcon
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_poi_icon_select.view.*
import org.jetbrains.anko.backgroundColor

class PoiIconSelectAdapter(private val onSelectListener: (PoiIcon) -> Unit) :
    ListAdapter<PoiIcon, PoiIconSelectAdapter.ViewHolder>(DIFF) {

    /**
     * The row is inflated with attachToRoot false because RecyclerView adds the view to the parent
     * itself; the parent is passed only for layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_poi_icon_select, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = getItem(position)

        holder.bindData(item, onSelectListener)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The click listener is replaced on every bind, so a tap always reports the item this row
         * shows now, not one from an earlier binding.
         */
        fun bindData(item: PoiIcon, onSelectListener: (PoiIcon) -> Unit) {

            with(itemView) {

                Glide.with(this)
                    .load(item.url)
                    .into(ivIcon)

                // The highlight comes only from the item's shouldBeSelected flag; a reused row
                // loses the highlight of the icon it showed before.
                if (item.shouldBeSelected) {

                    flIconContainer.backgroundColor =
                        ContextCompat.getColor(context, R.color.primaryGradient)
                } else {
                    // A null background also drops any background the layout itself gave the
                    // container, not only the highlight color.
                    flIconContainer.background = null
                }


                setOnClickListener { onSelectListener(item) }
            }
        }
    }

    companion object {

        private val DIFF = object : DiffUtil.ItemCallback<PoiIcon>() {
            override fun areItemsTheSame(oldItem: PoiIcon, newItem: PoiIcon): Boolean {
                // Matching on id means a changed url or flag on the same icon is treated as an
                // update of that row rather than a remove and insert.
                return oldItem.id == newItem.id
            }

            // All fields are compared, so a row whose url or shouldBeSelected changes is rebound.
            override fun areContentsTheSame(oldItem: PoiIcon, newItem: PoiIcon): Boolean {
                return oldItem == newItem
            }
        }
    }
}
