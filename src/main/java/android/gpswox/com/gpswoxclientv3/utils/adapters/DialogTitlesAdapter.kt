/*
 * Shows nullable strings as one-line rows in the platform's simple list layout. The owner fills it
 * through submitList, and DiffUtil compares the titles themselves.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** A plain list of titles. */
class DialogTitlesAdapter : ListAdapter<String?, DialogTitlesAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<String?>() {
            // Titles are their own identity, so the diff counts two equal strings as the same
            // item.
            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean = oldItem == newItem

            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean = oldItem == newItem
        }
    }

    /**
     * The cast holds because the root of simple_list_item_1 is a TextView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = getItem(position)
    }

    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)
}
