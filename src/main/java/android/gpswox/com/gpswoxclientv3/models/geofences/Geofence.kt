package android.gpswox.com.gpswoxclientv3.models.geofences

/** A geofence; its coordinates are the polygon's points as a LatLng JSON list. */
data class Geofence(
    var id: Int = 0,
    var name: String? = null,
    var coordinates: String? = null,
    var polygonColor: String? = null,
    var active: Int? = 1
)
