package android.gpswox.com.gpswoxclientv3.models.devices

/** The device's stored settings, as the server sends them under device_data. */
class DeviceData {
    var id: Int = 0
    var active: Int? = null
}
