/*
 * Tells a list of cached alerts which rows are the same alert (by equal id). A row is redrawn
 * whenever equals finds any difference.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist.model.cache.AlertCacheEntity
import androidx.recyclerview.widget.DiffUtil

/** Alerts are the same item when their ids match. */
class TaskDiffCallback : DiffUtil.ItemCallback<AlertCacheEntity>() {
    override fun areItemsTheSame(oldItem: AlertCacheEntity, newItem: AlertCacheEntity): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: AlertCacheEntity, newItem: AlertCacheEntity): Boolean = oldItem == newItem
}
