package android.gpswox.com.gpswoxclientv3.models.setup

/** The setup that Save sends; each field is sent under its own name, and null ones are left out. */
class SetupSaveObject {
    var timezone_id: Int = 0
    var week_start_day: Int = 0
    var unit_of_distance: String = ""
    var unit_of_capacity: String = ""
    var unit_of_altitude: String = ""
    var dst_type: String? = null
    var dst_country_id: Int? = null
    var date_from: String? = null
    var date_to: String? = null
    var request_method: String? = null
    var encoding: String? = null
    var username: String? = null
    var password: String? = null
    var custom_headers: String? = null
    var sms_gateway_url: String? = null
    var auth_id: String? = null
    var auth_token: String? = null
    var senders_phone: String? = null
}
