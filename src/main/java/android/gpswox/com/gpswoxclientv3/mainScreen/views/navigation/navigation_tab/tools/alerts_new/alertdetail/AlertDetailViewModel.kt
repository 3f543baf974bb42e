/*
 * Backs the create-alert form: start loads the choices once, the dialogs store picks as positions
 * in those choices, and saveAlert checks the entries and sends them through fields. Each title
 * list follows the order of its list in formData, so fields can turn a picked position back into a
 * server id. saveAlert does nothing until formData has loaded.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail

import android.app.Application
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.mappers.AddAlertMapper
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.model.addAlertData.AddAlertDataNetworkResponse
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.model.addAlertData.AlertType
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.data.AlertsRepository
import android.gpswox.com.gpswoxclientv3.models.alerts.alerts_new.AddAlertData
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.MutableStateFlow

/** The alert being created: its name, devices, type with its values or zones, and notification channels. */
class AlertDetailViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The handler runs only when a call fails, which is after construction, so it may use a
     * property declared further down.
     */
    private val repo = AlertsRepository(app) { errorMessageAsString.value = it }
    private var formData: AddAlertDataNetworkResponse? = null

    val addAlertData = MutableStateFlow(AddAlertData())
    /** A message to show, as a string resource. */
    val errorMessage = MutableLiveData<Int>()
    val errorMessageAsString = MutableLiveData<String>()
    val successfulMessage = MutableLiveData<Int>()
    val exit = MutableLiveData<Boolean>()
    val zoneIn = MutableLiveData<Boolean>()
    val zoneOut = MutableLiveData<Boolean>()

    /** Bound to the name field both ways. */
    val name = MutableLiveData("")
    /** What the layout shows on the devices and type cards. */
    val selectedDevicesText = MutableLiveData("")
    val selectedType = MutableLiveData<AlertType?>()

    var titleListOfDevice = emptyList<String>()
    var numberListOfSelectedDevices = emptyList<Int>()
    var typeTitleList = emptyList<String>()
    var attributeList = emptyList<String>()
    var numberListOfSelectedAttributes = emptyList<Int>()
    var geofenceList = emptyList<String>()
    var selectedGeofenceNumberList = emptyList<Int>()

    /** Loads what the form offers, once. */
    fun start() {
        // formData is set only when the reply arrives, so each call made before then sends its own
        // request.
        if (formData != null) return
        repo.getAddAlertData { data ->
            formData = data
            titleListOfDevice = data.devices.map { it.title }
            typeTitleList = data.types.map { it.title }
            geofenceList = data.geofences.map { it.title }
            addAlertData.value = AddAlertMapper().mapFromEntity(data)
        }
    }

    fun saveSelectedDevices(indices: IntArray) {
        numberListOfSelectedDevices = indices.toList()
        // Titles A, B, C with indices [0, 2] show "A, C"; an index past the end of the list
        // throws.
        selectedDevicesText.value = indices.joinToString(", ") { titleListOfDevice[it] }
    }

    fun newTypeSelected(index: Int) {
        // An index outside the types, or a call before start has loaded, changes nothing.
        val type = formData?.types?.getOrNull(index) ?: return
        selectedType.value = type
        attributeList = type.attributes.map { it.title }
        // Attribute picks are positions in the previous type's list, so they are cleared.
        numberListOfSelectedAttributes = emptyList()
    }

    fun saveSelectedTypeAttributes(indices: IntArray) {
        numberListOfSelectedAttributes = indices.toList()
    }

    fun saveSelectedGeofences(indices: IntArray) {
        selectedGeofenceNumberList = indices.toList()
    }

    /** 1 is the zone-in box, 2 the zone-out box. */
    fun zonePressed(zone: Int, checked: Boolean) {
        val box = if (zone == 1) zoneIn else zoneOut
        // Setting the value only when it changes keeps observers from hearing the same value
        // twice.
        if (box.value != checked) box.value = checked
    }

    fun updateNotificationItemActiveStatus(index: Int, newStatus: Boolean) {
        // A new list and a new AddAlertData are assigned so that collectors of addAlertData
        // receive the change.
        val list = addAlertData.value.notificationList.toMutableList()
        list[index] = list[index].copy(active = newStatus)
        addAlertData.value = AddAlertData(list)
    }

    fun updateNotificationInputValue(index: Int, text: CharSequence) {
        // The text is written into the item in place, so collectors are not told; fields reads it
        // at save time.
        addAlertData.value.notificationList[index].input = text.toString()
    }

    fun saveAlert() {
        val data = formData ?: return
        val type = selectedType.value
        // The first missing entry is reported: the name is checked before the devices, and the
        // devices before the type.
        val problem = when {
            name.value.isNullOrBlank() -> R.string.alert_name_required
            numberListOfSelectedDevices.isEmpty() -> R.string.alert_devices_required
            type == null -> R.string.alert_type_required
            else -> null
        }
        // Testing type again lets the compiler treat it as non-null below; problem is never null
        // when type is null.
        if (problem != null || type == null) {
            errorMessage.value = problem
            return
        }
        // Only a successful reply shows the saved message and asks the screen to close.
        repo.addAlert(fields(data, type)) {
            successfulMessage.value = R.string.alert_saved
            exit.value = true
        }
    }

    /** The alert as the server takes it: lists as name[] fields, each active channel as notifications[name]. */
    private fun fields(data: AddAlertDataNetworkResponse, type: AlertType): Map<String, Any> {
        val fields = mutableMapOf<String, Any>("name" to name.value!!.trim(), "type" to type.type)
        // Each id gets its own indexed key: device picks [2, 0] give devices[0] for device 2 and
        // devices[1] for device 0; an empty list adds no key.
        fun list(key: String, ids: List<Int>) = ids.forEachIndexed { i, id -> fields["$key[$i]"] = id }
        list("devices", numberListOfSelectedDevices.map { data.devices[it].id })
        list("attributes", numberListOfSelectedAttributes.map { type.attributes[it].id })
        if (type.geofence) {
            list("geofences", selectedGeofenceNumberList.map { data.geofences[it].id })
            // Zone-in adds 1 and zone-out adds 2: both boxes give 3, and neither gives 0.
            fields["zone"] = (if (zoneIn.value == true) 1 else 0) + (if (zoneOut.value == true) 2 else 0)
        }
        // Disabled channels are left out; an active one with no input is sent as "1".
        addAlertData.value.notificationList.filter { it.active }.forEach { fields["notifications[${it.name}]"] = it.input ?: "1" }
        return fields
    }
}
