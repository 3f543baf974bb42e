/*
 * Renders the navigation menu as rows of a title and an icon, with the icon chosen from the
 * button's numeric action type. Tapping a row passes that action type to the caller's listener,
 * not the position or the button object, so the caller decides what each number does. DiffUtil
 * uses the action type as identity and the title as content.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.NavigationButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class NavButtonsAdapter(
    private val listener: (menuItemActionType: Int) -> Unit
) :
    ListAdapter<NavigationButton, NavButtonsAdapter.ViewHolder>(DIFF_CALLBACK) {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(
            navButton: NavigationButton,
            listener: (menuItemActionType: Int) -> Unit
        ) {

            itemView.findViewById<TextView>(R.id.tvMenuItemTitle).text = navButton.buttonTitle

            // Types 1 to 6 each map to one icon. Any other value leaves the ImageView untouched,
            // so a recycled row keeps the icon of the button it showed before, and a fresh row
            // shows whatever the layout defines.
            when (navButton.buttonActionType) {
                1 -> {
                    itemView.findViewById<ImageView>(R.id.ivMenuIcon)
                        .setImageResource(R.drawable.ic_new_object)
                }
                2 -> {
                    itemView.findViewById<ImageView>(R.id.ivMenuIcon)
                        .setImageResource(R.drawable.ic_history)
                }
                3 -> {
                    itemView.findViewById<ImageView>(R.id.ivMenuIcon)
                        .setImageResource(R.drawable.ic_tools)
                }
                4 -> {
                    itemView.findViewById<ImageView>(R.id.ivMenuIcon)
                        .setImageResource(R.drawable.ic_setup)
                }
                5 -> {
                    itemView.findViewById<ImageView>(R.id.ivMenuIcon)
                        .setImageResource(R.drawable.ic_support)
                }
                6 -> {
                    itemView.findViewById<ImageView>(R.id.ivMenuIcon)
                        .setImageResource(R.drawable.ic_sign_out)
                }
            }


            // The listener is set again on every bind, so a recycled row reports the action type
            // of the button it shows now.
            itemView.setOnClickListener {
                listener(navButton.buttonActionType)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_navigation_button, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
       val item = getItem(position)
        holder.bindData(item, listener)
    }

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<NavigationButton>() {
            override fun areItemsTheSame(
                oldItem: NavigationButton,
                newItem: NavigationButton
            ): Boolean {
                // Two buttons with the same action type count as the same item for DiffUtil.
                return oldItem.buttonActionType == newItem.buttonActionType
            }

            override fun areContentsTheSame(
                oldItem: NavigationButton,
                newItem: NavigationButton
            ): Boolean {
                // The icon follows from the action type, which is already matched above, so only a
                // changed title triggers a rebind.
                return oldItem.buttonTitle == newItem.buttonTitle
            }
        }
    }
}
