package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.notifications.Event

object NotificationHelper {

    /** Which device and what happened, as a notification row says it. */
    fun getNotificationDescription(context: Context, event: Event): CharSequence =
        context.getString(R.string.event_description, event.device_name.orEmpty(), event.message ?: event.name.orEmpty())

    /** The icon of the event's kind. */
    fun getRightDrawable(event: Event): Int = when (event.type) {
        "overspeed" -> R.drawable.ic_event_overspeed
        "zone_in", "zone_out" -> R.drawable.ic_event_geofence
        else -> R.drawable.ic_event_default
    }
}
