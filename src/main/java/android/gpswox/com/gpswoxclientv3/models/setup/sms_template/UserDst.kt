package android.gpswox.com.gpswoxclientv3.models.setup.sms_template

/** The user's daylight-saving setting. */
data class UserDst(var type: String?, var countryId: Int, val dateFrom: String?, val dateTo: String?)
