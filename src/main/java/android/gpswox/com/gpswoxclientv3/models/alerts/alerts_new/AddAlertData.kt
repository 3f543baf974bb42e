package android.gpswox.com.gpswoxclientv3.models.alerts.alerts_new

/** The notification channels of the alert being created. */
data class AddAlertData(val notificationList: List<Notification> = emptyList())

/** A notification channel; its id is its place in the list, and input is the value typed for it. */
data class Notification(
    val id: Int,
    val active: Boolean,
    val name: String,
    val title: String?,
    var input: String?,
    val description: String?
)
