package android.gpswox.com.gpswoxclientv3.utils.adapters.tools_adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row of a list with rows of several kinds, bound to its own kind of item. */
abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: T)
}

/** A section's title in the tools list. */
class AdapterTitle(val title: String)

/** The line under a section. */
class AdapterSubtitle(val subtitle: String)

/** A tool's button, and the code of the screen it opens. */
class AdapterButton(val buttonText: String, val activityToOpen: Int)
