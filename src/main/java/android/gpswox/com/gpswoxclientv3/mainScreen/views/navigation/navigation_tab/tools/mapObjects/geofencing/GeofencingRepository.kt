/*
 * Runs the geofence requests for GeofencingSharedViewModel: the list goes to setGeofences, a save
 * or delete calls onGeofenceChanged, and every error goes to setGlobalActivityError.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.geofencing

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.utils.networking.ResultCallback

class GeofencingRepository(private val viewModel: GeofencingSharedViewModel, private val app: Application) {

    private fun <T> callback(onBody: (T) -> Unit) = ResultCallback(app, viewModel::setGlobalActivityError, onBody)

    fun fetchGeofences() {
        NetworkingManager.invoke().getGeofences().enqueue(callback { viewModel.setGeofences(it) })
    }

    /** Adds a geofence that has no id yet, or updates the one with its id. */
    fun saveGeofence(geofence: Geofence) {
        val api = NetworkingManager.invoke()
        // A null name, color or coordinates value is sent as an empty string.
        val name = geofence.name.orEmpty()
        val color = geofence.polygonColor.orEmpty()
        val coordinates = geofence.coordinates.orEmpty()
        // id 0 marks a geofence not yet on the server, so it is added; any other id is edited.
        val call = if (geofence.id == 0) api.addGeofence(name, color, coordinates)
        else api.editGeofence(geofence.id, name, color, coordinates)
        // Add and edit end the same way: the sheet closes and the list is fetched again.
        call.enqueue(callback { viewModel.onGeofenceChanged() })
    }

    fun deleteGeofence(geofence: Geofence) {
        NetworkingManager.invoke().destroyGeofence(geofence.id).enqueue(callback { viewModel.onGeofenceChanged() })
    }
}
