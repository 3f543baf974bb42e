package android.gpswox.com.gpswoxclientv3.models.devices

/** A tracked device as the server lists it inside its group. */
class Device {
    var id: Int = 0
    var name: String? = null
    var device_data: DeviceData? = null
}
