package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** Shared by PoiActivity and its add/edit sheet: the list, the POI being edited and the sheet's closing. */
class PoisSharedViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = PoisRepository(this, app)

    private val globalErrorMessage = MutableLiveData<String>()
    /** A message to show; "empty" means the user has no points of interest. */
    fun setGlobalActivityError(message: String) {
        globalErrorMessage.value = message
    }
    fun observeGlobalErrorMessage(): MutableLiveData<String> = globalErrorMessage

    private val userPois = MutableLiveData<List<MapIcon>>()
    fun observeUserPoisList(): MutableLiveData<List<MapIcon>> = userPois

    private val selectedItem = MutableLiveData<MapIcon?>()
    fun observeSelectedItem(): MutableLiveData<MapIcon?> = selectedItem
    /** The POI picked for editing; the sheet takes it over as savingObject. */
    var selectedPoi: MapIcon?
        get() = selectedItem.value
        set(value) {
            selectedItem.value = value
        }

    /** The POI the sheet adds or edits. */
    var savingObject = MapIcon()

    val dissmissNeeded = MutableLiveData<Boolean>()

    fun fetchUserPois() {
        repo.fetchUserPois()
    }

    fun setUserPois(list: List<MapIcon>) {
        if (list.isEmpty()) setGlobalActivityError("empty") else userPois.value = list
    }

    fun changeActiveStatus(poi: MapIcon) {
        repo.changeActiveStatus(poi)
    }

    /** The position picked on the map, in the LatLng JSON form that coordinates keep. */
    fun setSavingObjectLatLng(latLngJson: String) {
        savingObject.coordinates = latLngJson
    }

    fun savePoi() {
        repo.savePoi(savingObject)
    }

    fun deletePoi() {
        repo.deletePoi(savingObject)
    }

    /** After a save or delete: close the sheet and show the list as the server has it now. */
    fun onPoiChanged() {
        dissmissNeeded.value = true
        fetchUserPois()
    }
}
