package android.gpswox.com.gpswoxclientv3.models.devices

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.clustering.ClusterItem

/**
 * A tracked device as the server lists it inside its group, with where it is and how it is doing; the app
 * keeps a copy in Room. The map parts (icon, tail line) belong to the screen and are neither sent nor stored.
 */
@Entity
class Device : ClusterItem {
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    var device_data: DeviceData? = null
    var icon_colors: IconColors? = null
    var icon_color: String? = null
    var lat: Double = 0.0
    var lng: Double = 0.0
    var course: String? = null
    var speed: Int? = null
    var altitude: String? = null
    var power: String? = null
    var address: String? = null
    var time: String? = null
    var timestamp: Long? = null
    var stop_duration: String? = null
    var online: String? = null
    var engine_status: Boolean? = null
    var protocol: String? = null
    var selected: Boolean = false
    var distance_unit_hour: String? = null
    var unit_of_distance: String? = null
    var unit_of_altitude: String? = null
    var unit_of_capacity: String? = null
    var tail: List<TailPoint> = emptyList()
    var sensors: ArrayList<Sensor>? = null
    var services: ArrayList<Service>? = null
    var driver_data: Driver? = null

    @Ignore @Transient var iconBitmapDescriptor: BitmapDescriptor? = null
    @Ignore @Transient var polyline: Polyline? = null
    @Ignore @Transient var polylineOptions: PolylineOptions? = null

    override val position: LatLng get() = LatLng(lat, lng)
    override val title: String? get() = name
    override val snippet: String? get() = null
}

/** A point of a device's tail, as text. */
data class TailPoint(val lat: String?, val lng: String?)

/** A sensor of a device and what it reads; type is one of "door", "speed", "battery", "ignition", "satellites", "acc", "gsm". */
data class Sensor(val id: Int, val name: String?, val value: String?, val type: String?)

/** A service of a device, with its state. */
data class Service(val id: Int, val name: String?, val value: String?)
