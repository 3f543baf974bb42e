package android.gpswox.com.gpswoxclientv3.models.devices

/** One device group of the devices list. */
class DevicesCallResult {
    var id: Int = 0
    var title: String? = null
    var items: List<Device> = emptyList()
}
