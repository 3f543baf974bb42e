package android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data

import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.setup.SetupSaveObject
import android.gpswox.com.gpswoxclientv3.models.setup.sms_template.UserDst

/** The user's setup as the server keeps it ([item]), with the choices each setting offers. */
data class EditSetupData(
    val item: SetupSaveObject,
    val unitsOfDistance: MutableList<UnitsOfDistance>,
    val unitsOfCapacity: MutableList<UnitsOfCapacity>,
    val unitsOfAltitude: MutableList<UnitsOfAltitude>,
    val weekStartDays: MutableList<WeekStartDay>,
    val timezones: MutableList<Timezone>,
    val dst: DSTData,
    val smsGateway: SmsGatewayData,
    val groups: List<DevicesCallResult>
)

/** A unit of distance; value is the speed unit shown with it, such as "kph". */
data class UnitsOfDistance(val id: String, val title: String, val value: String)

data class UnitsOfCapacity(val id: String, val title: String)

data class UnitsOfAltitude(val id: String, val title: String)

data class WeekStartDay(val id: Int, val title: String)

data class Timezone(val id: Int, val title: String)

/** Daylight saving: its kinds ("none", "exact", "automatic"), the user's, and the countries "automatic" follows. */
data class DSTData(val dstTypes: List<DstType>, val userDst: UserDst?, val dstCountries: List<DstCountry>)

data class DstType(val id: String, val title: String?)

data class DstCountry(val id: Int, val title: String?)

/** How SMS are sent: the request methods, the encodings of "post", the gateway's settings and the app's queue. */
data class SmsGatewayData(
    val requestMethodSelect: List<RequestMethodSelect>,
    val encodingSelect: List<EncodingSelect>,
    val smsGatewayParams: SmsGatewayParams,
    val smsGatewayUrl: String?,
    val smsQueueCount: Int
)

data class RequestMethodSelect(val id: String, val title: String?)

data class EncodingSelect(val id: String, val title: String)

data class SmsGatewayParams(
    val username: String?,
    val password: String?,
    val customHeaders: String?,
    val authId: String?,
    val authToken: String?,
    val sendersPhone: String?
)
