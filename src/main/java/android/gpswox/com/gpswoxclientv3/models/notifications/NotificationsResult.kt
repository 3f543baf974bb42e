package android.gpswox.com.gpswoxclientv3.models.notifications

import android.gpswox.com.gpswoxclientv3.models.CallError

/** One page of events, or the error that came instead. */
data class NotificationsResult(val status: Int, val notificationsData: NotificationsData?, var errorBody: CallError?)

/** The events of a page, and the last page there is (pages count from 0). */
data class NotificationsData(val last_page: Int?, val eventsList: List<Event>)

/** Something that happened to a device: what (name, message, type), when and where. */
data class Event(
    val id: Int,
    val device_id: Int,
    val device_name: String?,
    val name: String?,
    val message: String?,
    val type: String?,
    val time: String?,
    val latitude: Double?,
    val longitude: Double?
)
