package android.gpswox.com.gpswoxclientv3.models.devices

/** One device group of the devices list. */
class DevicesCallResult {
    var id: Int = 0
    var title: String = ""
    var items: List<Device> = emptyList()
}
