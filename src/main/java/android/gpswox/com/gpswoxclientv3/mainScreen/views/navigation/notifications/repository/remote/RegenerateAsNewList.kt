package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.repository.remote

import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Copies the accumulated events into a new list off the main thread and hands it to the repository on the
 * main thread, so that the list adapter sees a new list and not the one it already holds.
 */
fun RegenerateAsNewList(eventsList: List<Event>, remoteData: RemoteNotificationsData): AnkoAsyncContext<RemoteNotificationsData>.() -> Unit = {
    val copy = eventsList.toList()
    uiThread { remoteData.notificationsRepository.setNotificationsList(copy) }
}
