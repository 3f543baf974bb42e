package android.gpswox.com.gpswoxclientv3.models.services.checklist

import com.google.gson.annotations.SerializedName

/** A checklist of a service; [completedAt] is set once every row is done. */
data class Data(
    val id: Int = 0,
    val name: String? = null,
    val type: Int = 0,
    @SerializedName("completed_at") val completedAt: String? = null,
    val signature: String? = null,
    val rows: MutableList<Row> = mutableListOf()
)

data class Row(
    val id: Int = 0,
    val activity: String = "",
    var completed: Boolean = false,
    val image: List<RowImage> = emptyList()
)

data class RowImage(val id: Int = 0, val url: String = "")

data class ServiceChecklistResponse(var data: List<Data>? = null)
