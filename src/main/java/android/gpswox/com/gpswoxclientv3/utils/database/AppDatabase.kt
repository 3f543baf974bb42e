/*
 * A Room database holding devices, the edit-device form data and geofences. Nested fields are
 * stored through Converters. getDatabase hands out one shared instance per process.
 */
package android.gpswox.com.gpswoxclientv3.utils.database

import android.content.Context
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.utils.database.daos.GeofenceDao
import android.gpswox.com.gpswoxclientv3.models.edit_device.EditDeviceResponse
import android.gpswox.com.gpswoxclientv3.utils.database.daos.DevicesDao
import android.gpswox.com.gpswoxclientv3.utils.database.daos.DevicesEditDao
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/** The app's local copy of what the server sent. */
@Database(entities = [Device::class, EditDeviceResponse::class, Geofence::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun devicesDao(): DevicesDao
    abstract fun deviceEditDao(): DevicesEditDao
    abstract fun geofenceDao(): GeofenceDao

    companion object {
        /**
         * Marked volatile so that a thread sees an instance built on another thread before it
         * takes the lock.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The second null check inside the lock stops two threads that both saw null from building
         * two databases. Using the application context keeps no Activity alive.
         */
        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "app_database")
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }
}
