/*
 * Keeps the cached geofences.
 */
package android.gpswox.com.gpswoxclientv3.utils.database.daos

import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GeofenceDao {
    @Query("SELECT * FROM Geofence")
    fun getAllGeofences(): List<Geofence>

    @Query("DELETE FROM Geofence")
    fun deleteAllGeofences()

    /**
     * REPLACE keeps rows that are absent from the list, so mirroring the server means calling
     * deleteAllGeofences first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateGeofences(geofences: List<Geofence>)
}
