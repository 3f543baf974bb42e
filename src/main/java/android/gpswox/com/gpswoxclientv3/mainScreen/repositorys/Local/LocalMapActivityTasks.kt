package android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.Local

import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import org.jetbrains.anko.AnkoAsyncContext

// The work LocalMapActivityData hands to Anko: what runs in the background, and what then runs on the main
// thread and reaches the main screen's repository.

/** The stored geofences reach the main screen. */
fun asyncGeofencesUiBlock(data: LocalMapActivityData, items: List<Geofence>): (LocalMapActivityData) -> Unit =
    { data.mainScreenRepo.setGeofences(items) }

/** The stored devices are shown until the server's arrive: their icons are loaded first. */
fun asyncFetchDevicesUiBlock(data: LocalMapActivityData, list: List<Device>): (LocalMapActivityData) -> Unit =
    { data.loadMarkersBitmaps(list.filter { it.device_data?.active == 1 }) }

/** Every device of every group is stored. */
fun saveDevicesTask(items: List<DevicesCallResult>, data: LocalMapActivityData): AnkoAsyncContext<LocalMapActivityData>.() -> Unit =
    { data.devicesDao.saveAllIndividualDevices(items.flatMap { it.items }) }

/** The active devices of every group get their map icons. */
fun prepareDevicesForMarkersTask(
    items: List<DevicesCallResult>,
    newList: MutableList<Device>,
    data: LocalMapActivityData
): AnkoAsyncContext<LocalMapActivityData>.() -> Unit = {
    newList.addAll(items.flatMap { it.items }.filter { it.device_data?.active == 1 })
    data.loadMarkersBitmaps(newList)
}

/** The devices with their icons reach the map. */
fun asyncLoadBitmapsUiBlock(data: LocalMapActivityData, devices: List<Device>): (LocalMapActivityData) -> Unit =
    { data.mainScreenRepo.setDevicesForMarkers(devices) }
