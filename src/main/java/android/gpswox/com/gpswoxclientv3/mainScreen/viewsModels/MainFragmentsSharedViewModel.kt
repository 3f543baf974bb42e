/*
 * Shares state among the main screen's fragments through LiveData. Device lists, geofences and
 * points of interest come from MainScreenRepository. The map type and layer switches come from its
 * local store, and changes are written back there. Each incoming device list also refreshes the
 * selected device's details, so the details, stop duration and address follow the server without a
 * separate call. Every setter assigns value directly, so callers must be on the main thread.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.MainScreenRepository
import android.gpswox.com.gpswoxclientv3.models.SelectableTypeImage
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

/**
 * What the main screen's parts share: the devices and groups, the selected device, group and event, the map's
 * type and layers, and which drawers and panels are open.
 */
class MainFragmentsSharedViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = MainScreenRepository(app)
    /**
     * mapType reads local while it is being built, so repository must be created first, as it is
     * here by declaration order.
     */
    private val local = repository.local

    val devicesCallResult: MutableLiveData<List<DevicesCallResult>> = repository.devicesCallResult
    /** The group DevicesGroupsFragment hands to its add/edit dialog. */
    val groupForDialog = MutableLiveData<DevicesCallResult>()
    fun setGroupForDialog(group: DevicesCallResult) {
        groupForDialog.value = group
    }

    fun fetchDevices() = repository.fetchDevices()
    fun startDevicesUpdater() = repository.startDevicesUpdater()
    fun cancelDevicesUpdater() = repository.cancelDevicesUpdater()

    /**
     * The callback runs only while the mediator has an active observer, which is after
     * construction. By then selectedDevice, declared further down, already exists.
     */
    private val devicesMarkers = MediatorLiveData<List<Device>>().apply {
        addSource(repository.devicesForMarkers) { devices ->
            value = devices
            // The selected device's fresh state follows every update.
            val selected = selectedDevice.value
            // With no selection, selected?.id is null and no Int id equals it, so nothing is
            // refreshed. For example, if id 7 is selected and the update holds id 7 with a new
            // address, address takes the new text.
            devices.firstOrNull { it.id == selected?.id }?.let { setSelectedDeviceNewInfo(it) }
        }
    }
    fun observeDevicesListForMarkers(): LiveData<List<Device>> = devicesMarkers
    /**
     * Setting the list here skips the selection refresh until the repository's next update.
     */
    fun setDevicesMarkersList(devices: List<Device>) {
        devicesMarkers.value = devices
    }

    private val selectedDevice = MutableLiveData<Device?>()
    fun observeSelectedDevice(): MutableLiveData<Device?> = selectedDevice
    fun setSelectedDevice(device: Device?) {
        selectedDevice.value = device
        // Clearing the selection with null leaves the last details, stop duration and address in
        // place.
        device?.let { setSelectedDeviceNewInfo(it) }
    }

    private val selectedDeviceNewInfo = MutableLiveData<Device>()
    fun observeSelectedDeviceNewInfo(): MutableLiveData<Device> = selectedDeviceNewInfo
    val stopDuration = MutableLiveData<String>()
    /** The selected device's address, or "-" when the server gives none. */
    val address = MutableLiveData<String>()
    private fun setSelectedDeviceNewInfo(device: Device) {
        selectedDeviceNewInfo.value = device
        // A missing stop duration shows as empty text.
        stopDuration.value = device.stop_duration.orEmpty()
        // Addresses of spaces only also give "-".
        address.value = device.address?.takeIf { it.isNotBlank() } ?: "-"
    }

    /** A device whose active state the devices list changed. */
    val deviceActive = MutableLiveData<Device?>()

    val selectedGroup = MutableLiveData<DevicesCallResult>()
    fun setSelectedGroup(group: DevicesCallResult) {
        selectedGroup.value = group
    }

    val shouldNavigateToDevices = MutableLiveData<Boolean>()
    fun setShouldNavigateToDevices(navigate: Boolean) {
        shouldNavigateToDevices.value = navigate
    }

    private val drawersStatus = MutableLiveData<Boolean>()
    fun observeDrawersStatus(): MutableLiveData<Boolean> = drawersStatus
    /** True closes the drawers. */
    fun closeDrawers(close: Boolean) {
        drawersStatus.value = close
    }

    private val navigationFabsClicks = MutableLiveData<Int?>()
    fun observeNavigationFabsClicks(): MutableLiveData<Int?> = navigationFabsClicks
    fun setOnNavigationButtonClick(id: Int) {
        navigationFabsClicks.value = id
    }

    private val bottomNavigationStatus = MutableLiveData<Boolean>()
    fun observeBottomNavigationStatus(): MutableLiveData<Boolean> = bottomNavigationStatus
    fun showBottomNavigation(show: Boolean) {
        bottomNavigationStatus.value = show
    }

    val selectedEvent = MutableLiveData<Event?>()
    fun setNotificationClick(event: Event?) {
        selectedEvent.value = event
    }

    fun fetchGeofences() = repository.fetchGeofences()
    fun geofences(): LiveData<List<Geofence>> = repository.geofences
    fun fetchUserPois() = repository.fetchUserPois()
    fun observePoisList() = repository.pois
    fun errorMessage(): LiveData<String> = repository.errorMessage

    /** The map type code, 1 to 5, as stored. */
    val mapType = MutableLiveData(local.getSelectedMapType())
    fun setMapType(type: Int) {
        // Saves the type first, publishes it, then rewrites the stored list so that only the item
        // whose id equals type is selected. For example, type 3 marks item 3 and clears the
        // others. If the stored list has no value yet, orEmpty makes this store an empty list.
        local.setSelectedMapType(type)
        mapType.value = type
        local.setMapTypes(local.getMapTypes().value.orEmpty().map { it.copy(isSelected = it.id == type) })
    }

    /**
     * Each emission becomes a new list, but the SelectableTypeImage items inside are the stored
     * ones. Changing isSelected on them therefore changes the stored items too.
     */
    val mapTypesList: LiveData<MutableList<SelectableTypeImage>> = Transformations.map(local.getMapTypes()) { it.toMutableList() }
    val mapUtilitiesList: LiveData<MutableList<SelectableTypeImage>> = Transformations.map(local.getMapUtilities()) { it.toMutableList() }
    fun updateUtilitiesSelections(item: SelectableTypeImage) = local.updateUtilitiesSelections(item)

    fun geofencesStatus(): LiveData<Boolean> = local.geofencesStatus()
    fun tailsStatus(): LiveData<Boolean> = local.tailsStatus()
    /**
     * Returns the same source as tailsStatus.
     */
    fun observeTailStatus(): LiveData<Boolean> = local.tailsStatus()
    fun observePoisStatus(): LiveData<Boolean> = local.poisStatus()
    fun observeLiveTrafficStatus(): LiveData<Boolean?> = local.liveTrafficStatus()
}
