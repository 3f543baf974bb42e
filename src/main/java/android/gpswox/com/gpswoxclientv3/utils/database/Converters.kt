package android.gpswox.com.gpswoxclientv3.utils.database

import android.gpswox.com.gpswoxclientv3.models.devices.DeviceData
import androidx.room.TypeConverter
import com.google.gson.Gson

/** Keeps the nested parts of the stored models as JSON. */
class Converters {
    @TypeConverter
    fun fromDeviceData(value: DeviceData?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toDeviceData(value: String?): DeviceData? = value?.let { Gson().fromJson(it, DeviceData::class.java) }
}
