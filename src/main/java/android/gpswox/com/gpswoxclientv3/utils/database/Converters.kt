/*
 * Lets Room store fields whose types are not plain columns. Each from… method turns a value into
 * JSON text with Gson, and the matching to… method reads it back. Null stays null in both
 * directions. A new Gson is built on every call.
 */
package android.gpswox.com.gpswoxclientv3.utils.database

import android.gpswox.com.gpswoxclientv3.models.devices.DeviceData
import android.gpswox.com.gpswoxclientv3.models.devices.Driver
import android.gpswox.com.gpswoxclientv3.models.devices.Sensor
import android.gpswox.com.gpswoxclientv3.models.devices.Service
import android.gpswox.com.gpswoxclientv3.models.devices.TailPoint
import android.gpswox.com.gpswoxclientv3.models.devices.IconColors
import android.gpswox.com.gpswoxclientv3.models.edit_device.DeviceFuelMeasurement
import android.gpswox.com.gpswoxclientv3.models.edit_device.DeviceGroup
import android.gpswox.com.gpswoxclientv3.models.edit_device.IconsDataModel
import android.gpswox.com.gpswoxclientv3.models.edit_device.Timezone
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Keeps the nested parts of the stored models as JSON. */
class Converters {
    /**
     * Room picks a converter by its parameter and return types, so every stored type needs a from
     * and a to whose types match each other.
     */
    @TypeConverter
    fun fromDeviceData(value: DeviceData?): String? = value?.let { Gson().toJson(it) }

    /**
     * A plain class token is enough here because DeviceData has no type arguments; the generic
     * types below go through read.
     */
    @TypeConverter
    fun toDeviceData(value: String?): DeviceData? = value?.let { Gson().fromJson(it, DeviceData::class.java) }

    @TypeConverter
    fun fromIconColors(value: IconColors?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toIconColors(value: String?): IconColors? = read(value)

    @TypeConverter
    fun fromDeviceGroups(value: List<DeviceGroup>?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toDeviceGroups(value: String?): List<DeviceGroup>? = read(value)

    @TypeConverter
    fun fromTimezones(value: List<Timezone>?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toTimezones(value: String?): List<Timezone>? = read(value)

    @TypeConverter
    fun fromFuelMeasurements(value: List<DeviceFuelMeasurement>?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toFuelMeasurements(value: String?): List<DeviceFuelMeasurement>? = read(value)

    @TypeConverter
    fun fromIconsData(value: IconsDataModel?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toIconsData(value: String?): IconsDataModel? = read(value)

    /**
     * A list of strings is kept as a JSON array, such as ["a","b"].
     */
    @TypeConverter
    fun fromStrings(value: List<String>?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toStrings(value: String?): List<String>? = read(value)

    @TypeConverter
    fun fromTail(value: List<TailPoint>?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toTail(value: String?): List<TailPoint>? = read(value)

    @TypeConverter
    fun fromSensors(value: ArrayList<Sensor>?): String? = value?.let { Gson().toJson(it) }

    /**
     * read builds the declared return type from the reified type, so an ArrayList field gets an
     * ArrayList back.
     */
    @TypeConverter
    fun toSensors(value: String?): ArrayList<Sensor>? = read(value)

    @TypeConverter
    fun fromServices(value: ArrayList<Service>?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toServices(value: String?): ArrayList<Service>? = read(value)

    @TypeConverter
    fun fromDriver(value: Driver?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toDriver(value: String?): Driver? = read(value)

    /**
     * Because the function is inlined with a reified T, the anonymous TypeToken keeps the full
     * type, such as List<TailPoint>. Gson then builds TailPoint elements instead of maps. Text
     * that is not valid JSON for T makes Gson throw.
     */
    private inline fun <reified T> read(value: String?): T? =
        value?.let { Gson().fromJson<T>(it, object : TypeToken<T>() {}.type) }
}
