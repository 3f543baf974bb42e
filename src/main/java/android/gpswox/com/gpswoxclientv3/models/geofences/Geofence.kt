package android.gpswox.com.gpswoxclientv3.models.geofences

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions

/** A geofence; its coordinates are the polygon's points as a LatLng JSON list. The app keeps a copy in Room. */
@Entity
data class Geofence(
    @PrimaryKey var id: Int = 0,
    var name: String? = null,
    var coordinates: String? = null,
    var polygonColor: String? = null,
    var active: Int? = 1
)

/** A geofence as the map draws it: its polygon, and its name as a text marker. */
data class GeofenceWithText(val polygone: PolygonOptions, val markerAsText: MarkerOptions)

/** A geofence on the map: the polygon and the name marker drawn, which show and hide together. */
data class FinalGeofence(val actualGeofence: Polygon, val actualPolygonText: Marker)
