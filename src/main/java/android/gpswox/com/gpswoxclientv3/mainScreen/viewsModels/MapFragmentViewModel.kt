/*
 * Holds the map screen's state: geofence lists, point-of-interest markers and two device lists
 * that observers watch through LiveData. Updated devices are paired with known devices by id in
 * filterExistingDevices. The known entries are published at once, then a marker icon is built for
 * each matched update. An icon is either a server image fetched by Glide (rotating icons are
 * turned by the device's course) or a tinted vector arrow drawn on the spot. A pending-load
 * counter posts the updated list once, after the loop and every Glide callback have ended. Values
 * are set with LiveData's value, so callers must be on the main thread.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels

import android.app.Application
import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.geofences.FinalGeofence
import android.gpswox.com.gpswoxclientv3.models.geofences.GeofenceWithText
import android.gpswox.com.gpswoxclientv3.utils.helpers.OthersHelpers
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker

import net.alexandroid.shpref.ShPref

@Suppress("DEPRECATION")
class MapFragmentViewModel(val appContext: Application) : AndroidViewModel(appContext) {

    /**
     * A plain nullable field, not LiveData: it stays null until setGeofencesList runs, and readers
     * must fetch it through getGeofencesFinalList.
     */
    private var geofencesListFinal : List<FinalGeofence>? = null
    private val geofencesList = MutableLiveData<List<GeofenceWithText>>()

    /**
     * Receives the entries from allDevicesList whose ids matched an update; it is set before any
     * icon loads.
     */
    private val existingDevicesList = MutableLiveData<List<Device>>()
    /**
     * Receives the matched update entries only after each has been given its iconBitmapDescriptor,
     * or has failed to load one.
     */
    private val updatedDeviceList = MutableLiveData<List<Device>>()

    private val poisStatus = MutableLiveData<Boolean>()
    /**
     * A plain list, not LiveData; setPoisMarkersList replaces its contents in place.
     */
    private val poiMarkersList: MutableList<Marker> = mutableListOf()

    fun setGeofencesWithTextList(listOfGeofences: List<GeofenceWithText>){
        geofencesList.value = listOfGeofences
    }

    /**
     * Returns the MutableLiveData itself, so holders can observe it and can also set it.
     */
    fun getGeofencesWithText(): MutableLiveData<List<GeofenceWithText>> {
        return geofencesList
    }

    fun setGeofencesList(finalGeofences: List<FinalGeofence>){
        geofencesListFinal = finalGeofences
    }

    fun getGeofencesFinalList(): List<FinalGeofence>? {
        return geofencesListFinal
    }

    /**
     * Mutates the caller's updatedDeviceList: matched entries are removed, so on return it holds
     * only updates with no id match or with a negative id. Example: updates with ids 3, 7 and 9
     * against known ids 1, 3 and 7 publish known devices 3 and 7, build icons for updates 3 and 7,
     * and leave 9 in the list.
     */
    fun filterExistingDevices(updatedDeviceList: MutableList<Device>, allDevicesList: List<Device>){
        Log.e("filterExistingDevices", "allDevicesList")
        val existingDevicesList : MutableList<Device> = mutableListOf()
        val matchedUpdatedDevices : MutableList<Device> = mutableListOf()
        for (allDevicesDevice in allDevicesList){
            Log.e("filterExistingDevices", "allDevicesDevice + ${allDevicesDevice.name}")
            // Matching stops once every updated device has been matched and removed.
            if (updatedDeviceList.isNotEmpty()){
                Log.e("filterExistingDevices", "updatedDeviceList.size > 0")
                // Takes the first update with this id, so duplicate update ids are consumed one
                // per matching known device.
                val existingDevice = updatedDeviceList.firstOrNull { it.id == allDevicesDevice.id }
                // Updates with negative ids are never matched and stay in the caller's list.
                if (existingDevice != null && existingDevice.id >=0 ){
                    Log.e("filterExistingDevices", "xistingDevice != null && existingDevice.id >=0")
                    existingDevicesList.add(allDevicesDevice)
                    matchedUpdatedDevices.add(existingDevice)
                    updatedDeviceList.remove(existingDevice)
                }
            }
        }
        Log.e("filterExistingDevices", "prepareDevicesForMarkersDevices(matchedUpdatedDevices)")
        // Published synchronously, before any icon for the matched updates is ready.
        setExistingDevicesList(existingDevicesList)
        prepareDevicesForMarkersDevices(matchedUpdatedDevices)
    }

    private fun setExistingDevicesList(existingDevices: List<Device>){
        existingDevicesList.value = existingDevices
    }

    fun observeExistingDevicesForMarkersUpdate(): MutableLiveData<List<Device>> {
        return existingDevicesList
    }

    private fun setUpdatedDevicesList(devices: List<Device>){
        Log.e("setUpdatedDevicesList", "called)")
        this.updatedDeviceList.value = devices
    }

    fun observeUpdatedMarkersWithImages(): MutableLiveData<List<Device>> {
        return updatedDeviceList
    }

    private fun prepareDevicesForMarkersDevices(itemsList: List<Device>){
        loadMarkersBitmaps(itemsList)
    }

    private fun loadMarkersBitmaps( listOfDevices: List<Device>){
        var iconUrl: String? = null
        // Every "/api" in the stored base URL is removed, and the remainder is prefixed to each
        // icon path.
        val baseUrl = ShPref.getString("base_app_url")
        val imageBaseUrl = baseUrl.replace("/api", "")
        val displayMetrics = appContext.resources.displayMetrics
        // The upper bounds are kept at 64 or more so the coerceIn ranges below are never empty,
        // since coerceIn throws when its minimum exceeds its maximum.
        val maxIconWidth = maxOf(displayMetrics.widthPixels, 64)
        val maxIconHeight = maxOf(displayMetrics.heightPixels, 64)
        // One count per icon that Glide loads, and one for this loop; the list is posted when the last ends.
        var pendingLoads = 1 + listOfDevices.count { it.device_data?.icon_type == "icon" || it.device_data?.icon_type == "rotating" }
        // Each call lowers the count, and only the call that reaches zero posts. With two Glide
        // devices and one arrow device the count starts at 3: the two callbacks and the call after
        // the loop bring it to 0 in any order. With an empty list the call after the loop posts
        // the empty list at once.
        fun loadEnded() { if (--pendingLoads == 0) setUpdatedDevicesList(listOfDevices) }
        for (device in listOfDevices){
            // Plain icons use a fixed size, rotating icons are loaded at no less than 64x64 and no larger than the screen
            val (iconWidth, iconHeight) = when {
                device.device_data?.icon_type == "icon" -> 94 to 94
                else -> (device.device_data?.icon?.width ?: 64).coerceIn(64, maxIconWidth) to (device.device_data?.icon?.height ?: 64).coerceIn(64, maxIconHeight)
            }

            // A null or any other icon_type falls to the arrow branch.
            when (device.device_data?.icon_type) {
                "icon" -> {
                    iconUrl = device.device_data?.icon?.path
                    Glide.with(appContext)
                        .asBitmap()
                        .load(imageBaseUrl + iconUrl)
                        .into(object : CustomTarget<Bitmap?>(iconWidth, iconHeight) {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                                device.iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(resource)
                                loadEnded()
                            }
                            // A failed load still counts down; the device keeps whatever
                            // descriptor it had before.
                            override fun onLoadFailed(errorDrawable: Drawable?) { loadEnded() }
                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })
                }
                "rotating" -> {
                    iconUrl = device.device_data?.icon?.path
                    Glide.with(appContext)
                        .asBitmap()
                        .load(imageBaseUrl + iconUrl)
                        .into(object : CustomTarget<Bitmap?>(iconWidth, iconHeight) {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                                val deviceAngle = device.course?.toFloat() ?: 0f
                                val matrix = Matrix()
                                // Integer division sets the pivot, so a 65-pixel-wide image pivots
                                // at x 32.
                                val px = (resource.width / 2).toFloat()
                                val py = (resource.height / 2).toFloat()
                                matrix.postRotate(deviceAngle, px, py)
                                // Rotating by an angle that isn't a multiple of 90 enlarges the
                                // bitmap to the rotated bounding box, for example about 91x91 for
                                // a 64x64 image at 45 degrees.
                                val rotatedBitmap = Bitmap.createBitmap(resource, 0, 0, resource.width, resource.height, matrix, true)
                                device.iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(rotatedBitmap)
                                loadEnded()
                            }
                            override fun onLoadFailed(errorDrawable: Drawable?) { loadEnded() }
                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })
                }
                else -> {
                    // Drawn synchronously, so this branch is not counted in pendingLoads.
                    val deviceAngle = device.course?.toFloat() ?: 0f
                    val color = OthersHelpers.getDeviceArrowColor(device)
                    val arrowIcon = getBitmapFromVectorDrawable(appContext, R.drawable.marker_arrow, color, deviceAngle)
                    device.iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(arrowIcon)
                }
            }
            Log.e("imageSet", "imageSeted")
            Log.e("imageSet", "push to observer")
        }
        // Posted here only when no Glide load is still pending; otherwise the last one to end posts it,
        // so observers see every device with its descriptor.
        loadEnded()
    }

    /**
     * Rasterises the drawable at its intrinsic size, then returns a rotated copy; createBitmap
     * with a matrix offsets the result so the whole rotated image fits.
     */
    private fun getBitmapFromVectorDrawable(context: Context, drawableId: Int, color: Int, course: Float): Bitmap {
        // Throws if the drawable id cannot be resolved.
        var drawable = ContextCompat.getDrawable(context, drawableId)!!
        drawable.setTint(ContextCompat.getColor(context, color))
        drawable = DrawableCompat.wrap(drawable).mutate()
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds match the canvas so the drawable fills the bitmap exactly.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        val matrix = Matrix()
        matrix.postRotate(course)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun setPoisMarkersList(poisList: List<Marker>) {
        // Passing this list's own instance would clear it before copying, leaving it empty.
        poiMarkersList.clear()
        poiMarkersList.addAll(poisList)
    }

    /**
     * Returns the backing list, not a copy, so a later setPoisMarkersList changes what earlier
     * callers hold.
     */
    fun getPoisMarkerList(): List<Marker> {
        return poiMarkersList
    }

}
