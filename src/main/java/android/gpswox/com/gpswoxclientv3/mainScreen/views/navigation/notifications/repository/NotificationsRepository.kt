/*
 * Holds the notifications state that the view model exposes. fetchNotifications passes the page
 * number to RemoteNotificationsData, which is given this repository and answers through the two
 * setters. Both setters assign value, so they must run on the main thread.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.repository

import android.content.Context
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.repository.remote.RemoteNotificationsData
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.models.notifications.NotificationsResult
import androidx.lifecycle.MutableLiveData

/** The notification pages as they arrive, and the events of all pages loaded so far. */
class NotificationsRepository(context: Context) {
    /**
     * Passing this lets the remote side reach the setters and LiveData below.
     */
    private val remoteData = RemoteNotificationsData(context, this)

    val notificationsData = MutableLiveData<NotificationsResult?>()
    val notificationsList = MutableLiveData<List<Event>?>()

    fun fetchNotifications(page: Int) = remoteData.fetchNotifications(page)

    fun setNotificationsData(result: NotificationsResult?) {
        notificationsData.value = result
    }

    fun setNotificationsList(events: List<Event>) {
        notificationsList.value = events
    }
}
