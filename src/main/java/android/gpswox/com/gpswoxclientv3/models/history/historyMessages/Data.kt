package android.gpswox.com.gpswoxclientv3.models.history.historyMessages

/** One message the device sent: where and when, how far from the one before, and its other values. */
data class Data(
    val time: String,
    val latitude: Double,
    val longitude: Double,
    val distance: Double,
    val speed: Int,
    val protocol: String?,
    val otherArr: List<OtherAttribute>
)

data class OtherAttribute(val name: String, val value: String)

/** One page of messages. */
data class HistoryMessagesResponse(val current_page: Int, val last_page: Int, val data: List<Data>)
