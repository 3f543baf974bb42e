package android.gpswox.com.gpswoxclientv3.models.edit_device

import androidx.room.Entity
import androidx.room.PrimaryKey

/** What the add/edit device form offers, as the server sends it; Room keeps one copy (id 1). */
@Entity
class EditDeviceResponse {
    @PrimaryKey
    var id: Int = 1
    var device_groups: List<DeviceGroup> = emptyList()
    var timezones: List<Timezone> = emptyList()
    var device_fuel_measurements: List<DeviceFuelMeasurement> = emptyList()
    var device_icons: IconsDataModel = IconsDataModel()
    var arrow_colors: List<String> = emptyList()
}

class DeviceGroup {
    var id: Int = 0
    var title: String = ""
}

class Timezone {
    var id: Int = 0
    var title: String? = null
    var value: String = ""
}

class DeviceFuelMeasurement {
    var id: Int = 0
    var title: String = ""
}
