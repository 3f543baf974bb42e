/*
 * Shows a set of image choices, each with a drawable resource and a name, where one can be marked
 * selected. Unlike the ListAdapter-based adapters, it works on the MutableList passed in and
 * changes its isSelected flags. That way the caller's list always reflects the current choice. A
 * tap calls listener first, then moves the selection and redraws every row.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.SelectableTypeImage
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_selectable_image.view.*

class SelectableImageAdapter(
        private val selectsList: MutableList<SelectableTypeImage>
        , val listener: (SelectableTypeImage) -> Unit
) :
        RecyclerView.Adapter<SelectableImageAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {


        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_selectable_image, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The count comes from the shared list, so a caller that adds or removes items must notify
        // the adapter itself.
        return selectsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val image = selectsList[position]
        holder.bind(image)

        holder.llRoot.setOnClickListener {
            // The listener runs before the flags change, so inside it the list still shows the old
            // selection.
            listener(image)
            // find clears only the first selected item, so single selection holds only if the list
            // started with at most one item selected.
            selectsList.find { it.isSelected }?.isSelected = false
            selectsList[position].isSelected = true
            // Every row is rebound because both the old and the new selected rows change and the
            // old position is not tracked.
            notifyDataSetChanged()
        }

    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up once per holder, when it is created, not on each bind.
         */
        val llRoot: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llRoot)
        val llChildContainer: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llChildContainer)
        val ivImage: ImageView = itemView.findViewById<ImageView>(R.id.ivImage)
        val tvImageName: TextView = itemView.findViewById<TextView>(R.id.tvImageName)

        fun bind(item: SelectableTypeImage) {

            with(itemView) {
                tvImageName.text = item.name
                ivImage.setImageResource(item.imageId)

                // The selected row gets a blue border at full opacity, and every other row is
                // transparent at 0.6 alpha, so unchosen images look dimmed.
                if (item.isSelected) {

                    itemView.llChildContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.ll_border_blue))
                    itemView.llChildContainer
                            .alpha = 1f
                } else {
                    itemView.llChildContainer.setBackgroundColor(Color.TRANSPARENT)
                    itemView.llChildContainer
                            .alpha = 0.6f
                }
            }
        }
    }


}
