package android.gpswox.com.gpswoxclientv3.models.devices

/** The arrow colour of a device in each of its states. */
class IconColors {
    var moving: String? = null
    var stopped: String? = null
    var offline: String? = null
    var engine: String? = null
}
