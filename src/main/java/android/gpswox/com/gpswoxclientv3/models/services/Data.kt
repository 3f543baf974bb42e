package android.gpswox.com.gpswoxclientv3.models.services

import com.google.gson.annotations.SerializedName

/** A service of a device (an oil change, an inspection), due after an interval of days, engine hours or kilometres. */
data class Data(
    val id: Int = 0,
    @SerializedName("device_id") val deviceId: Int = 0,
    val name: String = "",
    val email: String = "",
    val description: String = "",
    val interval: Int = 0,
    @SerializedName("last_service") val lastService: String = "",
    @SerializedName("expiration_by") val expirationBy: String = "",
    @SerializedName("trigger_event_left") val triggerEventLeft: Int = 0,
    @SerializedName("renew_after_expiration") val renewAfterExpiration: Boolean = false,
    @SerializedName("expires_date") val expiresDate: String? = null
)

data class ServicesResponse(val data: List<Data> = emptyList())

/** A service as the form sends it; [renewAfterExpiration] is 1 or 0. */
data class SaveServiceObject(
    val deviceId: Int = 0,
    val name: String = "",
    val expirationBy: String = "",
    val interval: String = "",
    val triggerEventLeft: String = "",
    val lastService: String = "",
    val renewAfterExpiration: Int = 0,
    val email: String = "",
    val description: String = ""
)

/** The server's answer to a new service: its id. */
data class SaveServiceResponse(val status: Boolean = false, val id: Int = 0)
