/*
 * Holds the device form's values, which start blank or zero until the form fills them in.
 */
package android.gpswox.com.gpswoxclientv3.models.devices

/** The add/edit device form; each property is sent to the server as a parameter of the same name. */
class DeviceCreationModel {
    var name: String = ""
    var imei: String = ""
    var expiration_date: String = ""
    /**
     * icon_id and the four icon colour texts have the same names as ArrowsColorsModel's fields.
     * There an arrow keeps icon_id 0 and the colours default to green, yellow, blue and red.
     */
    var icon_id: Int = 0
    var device_icons_type: String = ""
    var icon_moving: String = ""
    var icon_stopped: String = ""
    var icon_offline: String = ""
    var icon_engine: String = ""
    var fuel_measurement_id: Int = 0
    var fuel_quantity: String = ""
    var fuel_price: String = ""
    var min_moving_speed: Int = 0
    var min_fuel_fillings: Int = 0
    var min_fuel_thefts: Int = 0
    var tail_length: Int = 0
    var tail_color: String = ""
    var group_id: Int = 0
    var timezone_id: Int = 0
    var sim_number: String = ""
    var vin: String = ""
    var device_model: String = ""
    var plate_number: String = ""
    var registration_number: String = ""
    var object_owner: String = ""
    var additional_notes: String = ""
}
