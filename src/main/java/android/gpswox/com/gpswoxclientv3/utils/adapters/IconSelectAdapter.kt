/*
 * Shows device icons from the server as a grid of cards, with the selected one filled in the
 * primary colour. The server's base URL is read from ShPref once, when the adapter is built. A tap
 * only reports the icon's id. The highlight moves only when the owner submits a list whose
 * isSelected values differ.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.edit_device.DeviceIcon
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

/** The plain device icons to pick from; a tap passes the icon's id to clickListener. */
class IconSelectAdapter(private val clickListener: (Int) -> Unit) :
    ListAdapter<DeviceIcon, IconSelectAdapter.ViewHolder>(DIFF_CALLBACK) {

    // Icon paths are relative to the server root, so the "/api" part of the stored URL is dropped
    private val baseUrl = ShPref.getString("base_app_url").replace("/api", "")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_marker_icon_select, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        with(holder.itemView) {
            if (item.isSelected) {
                llSelectionContainer.setCardBackgroundColor(ContextCompat.getColor(context, R.color.primary))
            } else {
                llSelectionContainer.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardBackground))
            }
            // Glide ties the load to this row's view, so a reused row drops the previous icon's
            // request and shows this icon.
            Glide.with(this).load(baseUrl + item.path).into(ivImage)
            setOnClickListener { clickListener(item.id) }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<DeviceIcon>() {
            override fun areItemsTheSame(oldItem: DeviceIcon, newItem: DeviceIcon) = oldItem.id == newItem.id

            // Only isSelected is compared, so a changed path alone does not redraw a row. Because
            // ListAdapter keeps the old list's objects, flipping isSelected in place on those same
            // objects shows no change.
            override fun areContentsTheSame(oldItem: DeviceIcon, newItem: DeviceIcon) =
                oldItem.isSelected == newItem.isSelected
        }
    }
}
