package android.gpswox.com.gpswoxclientv3.mainScreen.repositorys

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.Local.LocalMapActivityData
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.utils.networking.ResultCallback
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/**
 * What the main screen shows: the device groups, the devices on the map with their icons, the geofences and
 * the points of interest, as the server has them; devices and geofences are stored, and the stored ones show
 * when the server cannot be reached.
 */
class MainScreenRepository(private val app: Application) {
    val local = LocalMapActivityData(app, this)

    val devicesCallResult = MutableLiveData<List<DevicesCallResult>>()
    val devicesForMarkers = MutableLiveData<List<Device>>()
    val geofences = MutableLiveData<List<Geofence>>()
    val pois = MutableLiveData<List<MapIcon>?>()
    val errorMessage = MutableLiveData<String>()

    /** Reports a failure, then runs [onFailure] (the stored data's fallback). */
    private fun <T> callback(onFailure: () -> Unit = {}, onBody: (T) -> Unit) =
        ResultCallback(app, { errorMessage.value = it; onFailure() }, onBody)

    fun setUpdatedDevicesWithGroups(groups: List<DevicesCallResult>) {
        devicesCallResult.value = groups
    }

    fun setDevicesForMarkers(devices: List<Device>) {
        devicesForMarkers.value = devices
    }

    fun setGeofences(items: List<Geofence>) {
        geofences.value = items
    }

    fun fetchDevices() = fetchDevicesFromServer()

    /** The server's devices, stored again; when it cannot be reached, the stored ones are shown. */
    private fun fetchDevicesFromServer() {
        NetworkingManager.invoke().getDevices().enqueue(callback(local::fetchDevices) { groups ->
            devicesCallResult.value = groups
            local.saveDevices(groups)
            local.prepareDevicesForMarkers(groups)
        })
    }

    fun fetchGeofences() {
        NetworkingManager.invoke().getGeofences().enqueue(callback(local::fetchGeofences) { items ->
            geofences.value = items
            local.saveGeofences(items)
        })
    }

    /** The user's points of interest, shown once each icon has loaded. */
    fun fetchUserPois() {
        NetworkingManager.invoke().getUserPois().enqueue(callback { list ->
            var waiting = list.size
            if (waiting == 0) pois.value = list
            list.forEach { poi ->
                Glide.with(app).asBitmap().load(poi.mapIcon.url).into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        poi.iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(resource)
                        if (--waiting == 0) pois.value = list
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        if (--waiting == 0) pois.value = list
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
            }
        })
    }

    private val updater = Handler(Looper.getMainLooper())
    private val update = object : Runnable {
        override fun run() {
            fetchDevicesFromServer()
            updater.postDelayed(this, UPDATE_INTERVAL_MS)
        }
    }

    /** Asks the server for the devices again every few seconds, until cancelled. */
    fun startDevicesUpdater() {
        updater.removeCallbacks(update)
        updater.postDelayed(update, UPDATE_INTERVAL_MS)
    }

    fun cancelDevicesUpdater() {
        updater.removeCallbacks(update)
    }

    companion object {
        const val UPDATE_INTERVAL_MS = 10_000L
    }
}
