/*
 * Runs the point of interest requests for PoisSharedViewModel: the list goes to setUserPois, a
 * save or delete calls onPoiChanged, and every error goes to setGlobalActivityError.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.utils.networking.ResultCallback

class PoisRepository(private val viewModel: PoisSharedViewModel, private val app: Application) {

    private fun <T> callback(onBody: (T) -> Unit) = ResultCallback(app, viewModel::setGlobalActivityError, onBody)

    fun fetchUserPois() {
        NetworkingManager.invoke().getUserPois().enqueue(callback { viewModel.setUserPois(it) })
    }

    fun changeActiveStatus(poi: MapIcon) {
        // poi.active is sent as it stands, and success changes nothing else: the list is not
        // fetched again.
        NetworkingManager.invoke().changePoiActiveStatus(poi.id, poi.active).enqueue(callback { })
    }

    /** Adds a POI that has no id yet, or updates the one with its id. */
    fun savePoi(poi: MapIcon) {
        val api = NetworkingManager.invoke()
        // id 0 marks a POI not yet on the server, so it is added; any other id is edited.
        val call = if (poi.id == 0) api.addPoi(poi.name, poi.description, poi.coordinates, poi.mapIconId)
        else api.editPoi(poi.id, poi.name, poi.description, poi.coordinates, poi.mapIconId)
        call.enqueue(callback { viewModel.onPoiChanged() })
    }

    fun deletePoi(poi: MapIcon) {
        NetworkingManager.invoke().destroyPoi(poi.id).enqueue(callback { viewModel.onPoiChanged() })
    }
}
