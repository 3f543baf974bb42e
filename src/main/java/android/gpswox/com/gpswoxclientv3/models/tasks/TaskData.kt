package android.gpswox.com.gpswoxclientv3.models.tasks

import com.google.gson.annotations.SerializedName

/** A task as the task list shows it; the server names its fields as the add-task form sends them. */
data class TaskData(
    val id: Int,
    val title: String?,
    @SerializedName("invoice_number") val invoiceNumber: String?,
    val comment: String?,
    @SerializedName("pickup_time_from") val pickupTimeFrom: String?,
    @SerializedName("pickup_time_to") val pickupTimeTo: String?,
    @SerializedName("delivery_time_from") val deliveryTimeFrom: String?,
    @SerializedName("delivery_time_to") val deliveryTimeTo: String?,
    @SerializedName("pickup_address") val pickupAddress: String?,
    @SerializedName("delivery_address") val deliveryAddress: String?
)

/** One page of tasks. */
data class TasksResponse(val current_page: Int, val last_page: Int, val data: List<TaskData>)

data class TaskPriority(val id: Int, val title: String)
