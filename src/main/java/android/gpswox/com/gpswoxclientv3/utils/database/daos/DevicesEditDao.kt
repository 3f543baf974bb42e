package android.gpswox.com.gpswoxclientv3.utils.database.daos

import android.gpswox.com.gpswoxclientv3.models.edit_device.EditDeviceResponse
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The one stored copy of what the add/edit device form offers; a new one replaces it. */
@Dao
interface DevicesEditDao {
    @Query("SELECT * FROM EditDeviceResponse LIMIT 1")
    fun getAllEditData(): EditDeviceResponse?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEditDeviceResponse(response: EditDeviceResponse)
}
