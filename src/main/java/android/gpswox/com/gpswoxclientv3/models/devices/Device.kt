package android.gpswox.com.gpswoxclientv3.models.devices

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A tracked device as the server lists it inside its group; the app keeps a copy in Room. */
@Entity
class Device {
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    var device_data: DeviceData? = null
    var icon_colors: IconColors? = null
}
