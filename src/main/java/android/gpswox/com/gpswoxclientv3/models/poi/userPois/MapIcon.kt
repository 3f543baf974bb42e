package android.gpswox.com.gpswoxclientv3.models.poi.userPois

import android.gpswox.com.gpswoxclientv3.models.poi.icons.PoiIcon
import com.google.android.gms.maps.model.BitmapDescriptor

/** A user's point of interest. Its coordinates are a position in LatLng JSON, as LocationHelper reads them. */
class MapIcon {
    var id: Int = 0
    var name: String = ""
    var description: String = ""
    var coordinates: String = ""
    var mapIconId: String = ""
    var mapIcon: PoiIcon = PoiIcon()
    var active: String = "1"
    var updatedAt: String? = null

    /** The icon as the map draws it, once loaded; neither sent nor stored. */
    @Transient
    var iconBitmapDescriptor: BitmapDescriptor? = null

    /** The position in the form PoiLocationActivity takes, which is the form of coordinates. */
    val actualPositionJson: String?
        get() = coordinates.ifEmpty { null }
}
