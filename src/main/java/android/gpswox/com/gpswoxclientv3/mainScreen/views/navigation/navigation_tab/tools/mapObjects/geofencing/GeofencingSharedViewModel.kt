package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.geofencing

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** Shared by GeofencingActivity and its add/edit sheet. */
class GeofencingSharedViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = GeofencingRepository(this, app)

    /** The geofence the sheet creates, or a copy of the one it edits. */
    var geofenceForSave = Geofence()

    private val globalActivityError = MutableLiveData<String>()
    fun setGlobalActivityError(message: String) {
        globalActivityError.value = message
    }
    fun observeGlobalActivityError(): MutableLiveData<String> = globalActivityError

    private val geofences = MutableLiveData<List<Geofence>>()
    fun setGeofences(list: List<Geofence>) {
        geofences.value = list
    }
    fun observeGeofences(): MutableLiveData<List<Geofence>> = geofences

    private val selectedGeofence = MutableLiveData<Geofence?>()
    fun observeSelectedGeofence(): MutableLiveData<Geofence?> = selectedGeofence

    /** Opens a geofence for editing: the sheet edits a copy, and clearing the selection keeps that copy. */
    fun setSelectedGeofence(geofence: Geofence?) {
        if (geofence != null) geofenceForSave = geofence.copy()
        selectedGeofence.value = geofence
    }

    private val updateCreateDismissNeeded = MutableLiveData<Boolean>()
    fun getUpdateCreateDismissNeeded(): MutableLiveData<Boolean> = updateCreateDismissNeeded

    fun fetchGeofences() {
        repo.fetchGeofences()
    }

    fun saveGeofence() {
        repo.saveGeofence(geofenceForSave)
    }

    fun deleteGeofence() {
        repo.deleteGeofence(geofenceForSave)
    }

    /** After a save or delete: close the sheet and show the list as the server has it now. */
    fun onGeofenceChanged() {
        updateCreateDismissNeeded.value = true
        fetchGeofences()
    }
}
