/*
 * Reads and replaces the cached devices. These are blocking calls, which Room refuses on the main
 * thread with the builder shown in AppDatabase.
 */
package android.gpswox.com.gpswoxclientv3.utils.database.daos

import android.gpswox.com.gpswoxclientv3.models.devices.Device
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DevicesDao {
    /**
     * Sorted by name, unlike getAllDevices, which returns rows in no set order.
     */
    @Query("SELECT * FROM Device ORDER BY name")
    fun getAllIndividualDevices(): List<Device>

    @Query("SELECT * FROM Device WHERE id = :id")
    fun getDeviceById(id: Int): Device?

    @Query("SELECT * FROM Device")
    fun getAllDevices(): List<Device>

    /** How long ago, in seconds, the device last reported. */
    @Query("SELECT strftime('%s', 'now') - timestamp FROM Device WHERE id = :id")
    fun getDeviceTimestampOffset(id: Int): Long

    @Query("SELECT timestamp FROM Device WHERE id = :id")
    fun getDeviceMovedTimestamp(id: Int): Long

    /**
     * A device whose primary key is already stored replaces that row. Stored devices that are
     * missing from the list are kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveAllIndividualDevices(devices: List<Device>)
}
