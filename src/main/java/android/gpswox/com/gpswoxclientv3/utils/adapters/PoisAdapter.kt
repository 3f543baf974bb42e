/*
 * Lists the user's points of interest with their icon, name, description and an active radio
 * button. A tap on the row goes to onPoiClickListener. A tap on the radio button flips the item's
 * active string in place, updates the button at once and then calls onActiveClick with the changed
 * item. The item is changed before the callback runs, so the callback sees the new value.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_poi_rv.view.*

class PoisAdapter(
    private val onPoiClickListener: (MapIcon) -> Unit,
    private val onActiveClick: (MapIcon) -> Unit
) : ListAdapter<MapIcon, PoisAdapter.ViewHolder>(DIFF_CALBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_poi_rv, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = getItem(position)

        holder.bindData(item, onPoiClickListener, onActiveClick)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData(
            item: MapIcon,
            onPoiClickListener: (MapIcon) -> Unit,
            onActiveClick: (MapIcon) -> Unit
        ) {

            with(itemView) {

                Glide.with(this)
                    .load(item.mapIcon.url)
                    .into(ivPoiIcon)

                tvPoiName.text = item.name

                tvPoiDescription.text = item.description

                // active is a string flag, and only "1" shows the button as checked; any other
                // value shows it unchecked.
                rbActive.isChecked = item.active == "1"

                setOnClickListener { onPoiClickListener(item) }

                rbActive.setOnClickListener {
                    // The MapIcon object is changed directly, so the list held by the adapter
                    // already carries the new value, for example "1" becomes "0" and "0" or any
                    // other value becomes "1".
                    item.active = if (item.active == "1") "0" else "1"
                    // The button is set from the new value so its shown state matches the flag
                    // even if the radio button's own toggle behaved differently.
                    rbActive.isChecked = item.active == "1"
                    onActiveClick(item)
                }
            }
        }
    }

    companion object {

        private val DIFF_CALBACK = object : DiffUtil.ItemCallback<MapIcon>() {
            override fun areItemsTheSame(oldItem: MapIcon, newItem: MapIcon): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: MapIcon, newItem: MapIcon): Boolean {
                // A row counts as unchanged whenever updatedAt matches, whatever its name,
                // description, icon or active value hold.
                return oldItem.updatedAt == newItem.updatedAt
            }
        }
    }
}
