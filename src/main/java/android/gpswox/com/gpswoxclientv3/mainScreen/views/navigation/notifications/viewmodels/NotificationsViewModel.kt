package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.viewmodels

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.repository.NotificationsRepository
import androidx.lifecycle.AndroidViewModel

/** The notifications drawer: the pages of events, the first one loaded when the drawer is made. */
class NotificationsViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = NotificationsRepository(app)

    val notificationsData = repository.notificationsData
    val notificationsList = repository.notificationsList

    init {
        fetchNotifications(0)
    }

    fun fetchNotifications(page: Int) = repository.fetchNotifications(page)
}
