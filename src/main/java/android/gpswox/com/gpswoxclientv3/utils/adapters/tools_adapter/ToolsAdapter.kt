/*
 * Displays a mixed list of title, subtitle and button items, with one row layout for each kind.
 * getItemViewType maps each item's class to a type code, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder casts the item to the class its holder expects. Any other item
 * class throws IllegalArgumentException as soon as its view type is asked for. Tapping a button
 * row passes that row's item to listener.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters.tools_adapter

import android.gpswox.com.gpswoxclientv3.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_button.view.*
import kotlinx.android.synthetic.main.item_subtitle.view.*
import kotlinx.android.synthetic.main.item_title.view.*

class ToolsAdapter(val dataList: List<Any>, val listener: (AdapterButton) -> Unit) : RecyclerView.Adapter<BaseViewHolder<*>>() {

    companion object {
        /**
         * These codes only link getItemViewType to onCreateViewHolder, so they must stay distinct
         * from each other.
         */
        private const val TYPE_TITLE = 0
        private const val TYPE_SUBTITLE = 1
        private const val TYPE_BUTTON = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            TYPE_TITLE -> TitleViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_title, parent, false))

            TYPE_SUBTITLE -> SubtitleViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_subtitle, parent, false))

            TYPE_BUTTON -> ButtonViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_button, parent, false))
            else -> throw IllegalArgumentException("Invalid data type")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        // The cast below depends on the holder having been created from getItemViewType for this
        // same position, so the holder kind and the item class agree.
        val data = dataList[position]


        when (holder) {
            is TitleViewHolder -> holder.bind(data as AdapterTitle)
            is SubtitleViewHolder -> holder.bind(data as AdapterSubtitle)
            is ButtonViewHolder -> holder.bind(data as AdapterButton)
            else -> throw IllegalArgumentException("Invalid Holder type at: $position")
        }
    }

    override fun getItemViewType(position: Int):Int {
        val item = dataList[position]

        return when (item) {
            is AdapterTitle -> TYPE_TITLE
            is AdapterSubtitle -> TYPE_SUBTITLE
            is AdapterButton -> TYPE_BUTTON
            else -> throw IllegalArgumentException("Invalid data type at: $position")
        }
    }

    // Counts dataList as it was given; the adapter keeps no list of its own.
    override fun getItemCount(): Int = dataList.size

    inner class TitleViewHolder(itemView: View) : BaseViewHolder<AdapterTitle>(itemView) {
        override fun bind(item: AdapterTitle) {
            itemView.tvToolsTitle.text = item.title
        }
    }

    inner class SubtitleViewHolder(itemView: View) : BaseViewHolder<AdapterSubtitle>(itemView) {
        override fun bind(item: AdapterSubtitle) {
            itemView.tvToolsSubtitle.text = item.subtitle
        }
    }

    inner class ButtonViewHolder(itemView: View) : BaseViewHolder<AdapterButton>(itemView) {
        override fun bind(item: AdapterButton) {
            itemView.tvButtonName.text = item.buttonText
            // The listener is replaced on each bind, so a reused row reports the item it was most
            // recently bound to.
            itemView.setOnClickListener {
                listener(item)
            }
        }
    }
}
