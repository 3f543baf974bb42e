/*
 * Lists notification events as rows that show a description, a time and an icon.
 * NotificationHelper works out both the text and the icon from the event. Tapping a row passes the
 * whole Event to the caller's listener. DiffUtil keys rows on the event id and treats content as
 * unchanged whenever the ids match.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.utils.helpers.NotificationHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class NotificationsAdapter(
    private val listener: (Event) -> Unit,
) :
    ListAdapter<Event, NotificationsAdapter.ViewHolder>(DIFF_CALLBACK) {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The title shows the helper's description of the event rather than its raw name. This is
         * the same text the map info window shows under the event name.
         */
        private fun getCorrectEventName(context: Context, event: Event) : CharSequence{
           return NotificationHelper.getNotificationDescription(context, event)
        }

        /**
         * The time is shown exactly as it is stored on the event, with no formatting here.
         */
        private fun getCorrectEventTime(event: Event) = event.time

        fun bindData(event: Event, listener: (Event) -> Unit) {

            itemView.setOnClickListener {
                listener(event)
            }

            itemView.findViewById<TextView>(R.id.tvNotificationTitle).text =
                getCorrectEventName(this.itemView.context, event)

            itemView.findViewById<TextView>(R.id.tvNotificationDate).text =
                getCorrectEventTime(event)
            itemView.findViewById<ImageView>(R.id.ivNotifIcon)
                .setImageResource(NotificationHelper.getRightDrawable(event))
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_notification, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bindData(getItem(position), listener)

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Event>() {
            override fun areItemsTheSame(
                oldItem: Event,
                newItem: Event
            ): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: Event,
                newItem: Event
            ): Boolean {
                // Content is also compared by id, so an event whose other fields change under the
                // same id keeps its old row until that row is rebound for some other reason.
                return oldItem.id == newItem.id
            }
        }
    }
}
