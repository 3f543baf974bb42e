package android.gpswox.com.gpswoxclientv3.models.history

/** A device's history for a period: its drives and stops, and the period's totals as text. */
data class HistoryResponse(
    val items: List<Item>,
    val distanceSum: String?,
    val topSpeed: String?,
    val moveDuration: String?,
    val stopDuration: String?,
    val fuelConsumption: String?
)

/**
 * One drive (status 1) or stop (status 2): when it started (show, and rawTime as the server keeps it),
 * how long it took, how far and how fast it went, its points, and the icon of each status.
 */
data class Item(
    val status: Int,
    val show: String?,
    val rawTime: String,
    val time: String?,
    val distance: String?,
    val topSpeed: String?,
    val images: List<StatusImage>,
    val items: List<ItemX>
)

/** The icon (an image URL) of a status. */
data class StatusImage(val id: Int, val value: String)

/** One position of the device, as text. */
data class ItemX(val lat: String, val lng: String, val course: String, val speed: String, val time: String?)
