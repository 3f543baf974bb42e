package android.gpswox.com.gpswoxclientv3.models.services

import com.google.gson.annotations.SerializedName

/** What the service form offers for a device: the units' titles and the device's present counters. */
data class ServiceCreationDataResponse(
    @SerializedName("expiration_by") val expirationBy: ExpirationBy = ExpirationBy(),
    @SerializedName("odometer_value") val odometerValue: String? = null,
    @SerializedName("engine_hours_value") val engineHoursValue: String? = null
)

/** The titles of the units "days", "engine_hours" and "odometer". */
data class ExpirationBy(
    val days: String = "",
    @SerializedName("engine_hours") val engineHours: String = "",
    val odometer: String = ""
)

data class ExpirationByItem(val title: String, val value: String)
