package android.gpswox.com.gpswoxclientv3.models.devices

/** The device's stored settings, as the server sends them under device_data. */
class DeviceData {
    var id: Int = 0
    var active: Int? = null
    var imei: String? = null
    var expiration_date: String? = null
    var tail_color: String? = null
    var tail_length: Int? = null
    var icon_id: Int? = null
    var icon_type: String? = null
    var icon: Icon? = null
    var fuel_measurement_id: Int? = null
    var fuel_quantity: String? = null
    var fuel_price: String? = null
    var min_moving_speed: Int? = null
    var min_fuel_fillings: Int? = null
    var min_fuel_thefts: Int? = null
    var group_id: Int? = null
    var timezone_id: Int? = null
    var sim_number: String? = null
    var vin: String? = null
    var device_model: String? = null
    var plate_number: String? = null
    var registration_number: String? = null
    var object_owner: String? = null
}

/** The picture a device shows on the map: where the server keeps it, and its size. */
data class Icon(val path: String?, val width: Int?, val height: Int?)
