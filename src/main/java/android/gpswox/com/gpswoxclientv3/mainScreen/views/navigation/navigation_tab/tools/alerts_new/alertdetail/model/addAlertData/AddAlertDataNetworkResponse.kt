package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.model.addAlertData

/** What the create-alert form offers: the devices, alert types, geofences and notification channels. */
data class AddAlertDataNetworkResponse(
    val devices: List<AlertOption>,
    val types: List<AlertType>,
    val geofences: List<AlertOption>,
    val notifications: List<NotificationNetwork>
)

data class AlertOption(val id: Int, val title: String)

/** An alert type; its attributes are the values it can watch, and a geofence type asks for zones. */
data class AlertType(val type: String, val title: String, val attributes: List<AlertOption>, val geofence: Boolean)

/** A notification channel; input, when not null, asks for a value such as an e-mail address. */
data class NotificationNetwork(
    val active: Boolean,
    val name: String,
    val title: String?,
    val input: String?,
    val description: String?
)
