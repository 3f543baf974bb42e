/*
 * Keeps the map screen's local state: the map type, the on/off switches for the map layers, and
 * cached devices and geofences in the Room database. Choices are read from and written to ShPref,
 * then exposed as MutableLiveData so screens see changes at once. Database reads and writes run on
 * Anko doAsync threads, and results go back through uiThread blocks built by helper functions.
 * loadMarkersBitmaps turns each device into a marker bitmap descriptor; for remote icons it waits
 * for every Glide load before handing the list to the main thread. The timestamp lookups are
 * suspend functions that run on the injected ioDispatcher.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.Local

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.MainScreenRepository
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.views.DevicesFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.views.DevicesGroupsFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.NavigationFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.data.ResultWrapper
import android.gpswox.com.gpswoxclientv3.models.SelectableTypeImage
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.edit_device.EditDeviceResponse
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.models.menu.NavigationFragmentItem
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import android.gpswox.com.gpswoxclientv3.utils.database.daos.DevicesDao
import android.gpswox.com.gpswoxclientv3.utils.database.daos.DevicesEditDao
import android.gpswox.com.gpswoxclientv3.utils.database.daos.GeofenceDao
import android.gpswox.com.gpswoxclientv3.utils.helpers.OthersHelpers
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.model.BitmapDescriptorFactory

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.alexandroid.shpref.ShPref

import java.util.concurrent.CountDownLatch

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The primary constructor leaves mainScreenRepo unset. Only the secondary constructor fills it,
 * and getUpdatedList needs it, so that path needs an instance built with the repository.
 */
class LocalMapActivityData(internal val mContext:Context, private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO){

    companion object {
        /**
         * Kept in the companion, so every instance shares one map-types list; getMapTypes builds
         * it only while it has no value.
         */
        var sMutableMapTypesList: MutableLiveData<List<SelectableTypeImage>> = MutableLiveData()
    }

    //MARK: setting the map types lists and the map utilities also the selected options saved in the Shpref

    lateinit var navFragmentsMapLocal: HashMap<Int,Fragment>

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var mainScreenRepo: MainScreenRepository

    /**
     * Built once by getMapUtilities, then changed in place by updateUtilitiesSelections.
     */
    private var mapUtilitiesList: MutableLiveData<List<SelectableTypeImage>> = MutableLiveData()

    private var tailsStatus = MutableLiveData<Boolean>()
    private var geofencesStatus = MutableLiveData<Boolean>()
    private var poisStatus = MutableLiveData<Boolean>()

    private var liveTrafficStatus = MutableLiveData<Boolean>()

    /**
     * Kotlin runs initializers in the order they are written, so this block runs before database
     * and the DAOs below are set. It reads only ShPref, which is why it works here.
     */
    init {
        tailsStatus.value = getTailsStatus()
        geofencesStatus.value = getGeofencesStatus()
        poisStatus.value = getPoisStatus()
        liveTrafficStatus.value = getLiveTrafficStatus()
    }
    /**
     * Delegates to the primary constructor with the default Dispatchers.IO, and only then stores
     * the repository.
     */
    constructor(context:Context, mainScreenRepo: MainScreenRepository):
            this(context){
            this.mainScreenRepo = mainScreenRepo
       }


    private val database: AppDatabase = AppDatabase.getDatabase(mContext)
    private val geofencesDao: GeofenceDao = database.geofenceDao()
    internal val devicesDao: DevicesDao = database.devicesDao()
    private val deviceEdtiDao: DevicesEditDao = database.deviceEditDao()

    /**
     * The default of 1 means Normal in the list built by getMapTypes.
     */
    fun getSelectedMapType(): Int{
        return ShPref.getInt("map_type_key", 1)
    }


    fun setSelectedMapType(mapType: Int){
        ShPref.put("map_type_key", mapType)
    }

    /**
     * Each entry is marked selected when its number matches the stored map type. For example, a
     * stored 3 marks only Satellite, and with nothing stored only Normal is marked. Once built,
     * the list is reused, and later changes come only through setMapTypes.
     */
    fun getMapTypes(): MutableLiveData<List<SelectableTypeImage>> {
        if(sMutableMapTypesList.value == null){
            val selectedMapType = getSelectedMapType()

            ArrayList<SelectableTypeImage>().run {
                add(SelectableTypeImage("Normal", R.drawable.map_type_default, 1, selectedMapType == 1))
                add(
                    SelectableTypeImage(
                        "Hybrid",
                        R.drawable.map_type_hybrid,
                        2,
                        selectedMapType == 2
                    )
                )
                add(
                    SelectableTypeImage(
                        "Satellite",
                        R.drawable.map_type_satelite,
                        3,
                        selectedMapType == 3
                    )
                )
                add(
                    SelectableTypeImage(
                        "Terrain",
                        R.drawable.map_type_terain,
                        4,
                        selectedMapType == 4
                    )
                )
                add(SelectableTypeImage("Night", R.drawable.map_type_night, 5, selectedMapType == 5))
                // Assigning value requires the main thread, so this method must be called from it.
                sMutableMapTypesList.value = this
            }
        }
        return sMutableMapTypesList
    }

    fun setMapTypes( list: List<SelectableTypeImage>) {
           sMutableMapTypesList.value = list
    }

     /**
      * A new list with three fresh fragment instances is made on every call, keyed 1 to 3 in the
      * order Navigation, Groups, Devices.
      */
     fun getNavFragmentsMap() : List<NavigationFragmentItem> {
         val list: ArrayList<NavigationFragmentItem> = ArrayList()
         if (list.isEmpty()) {
             list.add(NavigationFragmentItem(1, NavigationFragment.newInstance(), R.string.navigation))
             list.add(NavigationFragmentItem(2, DevicesGroupsFragment.newInstance(), R.string.text_groups))
             list.add(NavigationFragmentItem(3, DevicesFragment.newInstance(), R.string.devices))
         }
         return list
     }
    //MARK:updating the map utilities
    fun getMapUtilities():MutableLiveData<List<SelectableTypeImage>>{
        // All four entries carry 1 as their number, so updateUtilitiesSelections tells them apart
        // by imageId instead.
        if(mapUtilitiesList.value == null){
            ArrayList<SelectableTypeImage>().run {
                add(SelectableTypeImage(mContext.getString(R.string.tails), R.drawable.map_config_tails,1, getTailsStatus()))
                add(SelectableTypeImage(mContext.getString(R.string.geofences), R.drawable.map_config_geofencences, 1, getGeofencesStatus()))
                add(SelectableTypeImage(mContext.getString(R.string.poi), R.drawable.map_config_poi, 1, getPoisStatus()))
                add(SelectableTypeImage(mContext.getString(R.string.text_live_traffic), R.drawable.map_config_live_traffic, 1, getLiveTrafficStatus()))
                mapUtilitiesList.value = this
            }
        }
        return mapUtilitiesList
    }

    //MARK:updating the map utilities in sharedPreferences
    fun updateUtilitiesSelections(item: SelectableTypeImage) {
        mapUtilitiesList.value?.forEach {
            if(it.imageId == item.imageId){
                it.isSelected = !item.isSelected
                updatePreferences(item)
            }
        }
        // Setting the same list again makes LiveData notify observers, since the entries were
        // changed in place and the list itself never changed.
        mapUtilitiesList.value = mapUtilitiesList.value
    }
    //merging updated devices into the devices groups list
    fun getUpdatedList(updatedDevicesList: MutableList<Device>,allDevicesAndGroups:List<DevicesCallResult>){

        var newListOfDevices = mutableListOf<DevicesCallResult>()

        for(group in allDevicesAndGroups){
            val result = DevicesCallResult()
            result.id = group.id
            result.title = group.title

            var newList = mutableListOf<Device>()
            for(device in group.items) {
                // Only the first match is taken. Because the match is removed from the update
                // list, a second group holding the same id keeps its old device.
                val deviceToUpdate = updatedDevicesList.firstOrNull { it.id == device.id }

                // An update with id 0 is never swapped in, so the old device stays.
                if(deviceToUpdate != null && deviceToUpdate.id !=0){
                    newList.add(deviceToUpdate)
                    updatedDevicesList.remove(deviceToUpdate)
                }else{
                    newList.add(device)
                }
                // Assigned inside the loop, so a group with no items keeps whatever items
                // DevicesCallResult starts with.
                result.items = newList
            }
            newListOfDevices.add(result)
        }

          mainScreenRepo.setUpdatedDevicesWithGroups(newListOfDevices)
    }

     /**
      * The write happens off the main thread; the caller gets nothing back and is not told when it
      * finishes.
      */
     fun saveIndividualDevices(listOfDevices: List<Device>){
         doAsync {
             devicesDao.saveAllIndividualDevices(listOfDevices)
         }
     }

    fun geofencesStatus(): MutableLiveData<Boolean> {
        return geofencesStatus
    }

    fun tailsStatus(): MutableLiveData<Boolean> {
        return tailsStatus
    }

    fun poisStatus(): MutableLiveData<Boolean> {
        return poisStatus
    }

    fun liveTrafficStatus(): MutableLiveData<Boolean> {
        return liveTrafficStatus
    }

    //MARK:updating the geofences
    fun saveGeofences(geofencesItems: List<Geofence>){
        // The delete runs before the insert in the same background block, so the table ends up
        // holding only the given list.
        doAsync {
            geofencesDao.deleteAllGeofences()
            geofencesDao.updateGeofences(geofencesItems)
        }
    }
    //MARK:fetching the geofences from database
    fun fetchGeofences(){
        doAsync {
            val geofencesItems = geofencesDao.getAllGeofences()
            // The block is built from the loaded list and run on the main thread through uiThread.
            uiThread (asyncGeofencesUiBlock(this@LocalMapActivityData, geofencesItems))
        }
    }
    //MARK:fetching the devices from database
    fun fetchDevices(){
        doAsync {
            val list = devicesDao.getAllDevices()
            uiThread (asyncFetchDevicesUiBlock(this@LocalMapActivityData, list))
        }
    }
    //MARK:saving devices to database
      fun saveDevices(itemsList: List<DevicesCallResult>) {
        // saveDevicesTask returns a function, which is invoked here with the doAsync context so it
        // runs on the background thread.
        doAsync { saveDevicesTask(itemsList, this@LocalMapActivityData).invoke(this@doAsync) }
    }

    fun saveEditDeviceResponse(body: EditDeviceResponse) {
        doAsync {
            deviceEdtiDao.insertEditDeviceResponse(body)
        }
    }

    //loads devices and their respective markers icons into a list on a background dispatcher
    fun prepareDevicesForMarkers(itemsList: List<DevicesCallResult>) {
        // The empty list is made on the calling thread and handed to the task to fill.
        val newList = mutableListOf<Device>()
        doAsync {
            prepareDevicesForMarkersTask(itemsList,newList, this@LocalMapActivityData).invoke(
                this@doAsync
            )

        }
    }
    //loads icons into markers devices on a background dispatcher
    internal fun loadMarkersBitmaps(listOfDevices: List<Device>){
        // Every "/api" in the stored base URL is removed; for example, a base of server/api
        // becomes server, and the icon path is added after it.
        val baseUrl: String = ShPref.getString("base_app_url")
        val mapUrl = baseUrl.replace("/api", "")
        doAsync {
            // One count per icon that Glide loads; the list goes on only once each has landed or failed.
            val iconLoads = CountDownLatch(listOfDevices.count { it.device_data?.icon_type == "icon" || it.device_data?.icon_type == "rotating" })
            listOfDevices.forEach {
                when (it.device_data?.icon_type) {
                    "icon" -> {
                        // The descriptor is set when Glide delivers the bitmap. The uiThread block at
                        // the end of this method waits for it.
                        Glide.with(mContext).asBitmap()
                            .load(mapUrl + it.device_data?.icon?.path)
                            .into(object : CustomTarget<Bitmap>(94, 94) {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    it.iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(resource)
                                    iconLoads.countDown()
                                }
                                override fun onLoadFailed(errorDrawable: Drawable?) { iconLoads.countDown() }
                                override fun onLoadCleared(placeholder: Drawable?) {/* Do nothing */
                                }
                            })
                    }
                    "rotating" -> {
                        // A missing size falls back to 64, and any side under 64 is raised to 64.
                        // For example, an icon of 40x80 loads at 64x80.
                        var width = if (it.device_data?.icon?.width != null) it.device_data?.icon?.width!! else 64
                        var height = if (it.device_data?.icon?.height != null) it.device_data?.icon?.height!! else 64
                        if(width < 64) width = 64
                        if(height < 64) height = 64

                        Glide.with(mContext).asBitmap()
                            .load(mapUrl + it.device_data?.icon?.path)
                            .into(object : CustomTarget<Bitmap>(width, height) {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    // A null course means no rotation.
                                    val course = if (it.course != null) it.course!!.toFloat() else 0F
                                    val matrix = Matrix()
                                    // Turns the icon about its center by the course in degrees.
                                    // With filtering on, createBitmap makes the output larger to
                                    // fit the corners, so a 45 degree turn gives a bigger bitmap
                                    // than 90.
                                    matrix.postRotate(course,(resource.width / 2).toFloat(), (resource.height / 2).toFloat())
                                    val bitmap = Bitmap.createBitmap(resource, 0, 0, resource.width, resource.height, matrix, true)
                                    it.iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
                                    iconLoads.countDown()
                                }
                                override fun onLoadFailed(errorDrawable: Drawable?) { iconLoads.countDown() }
                                override fun onLoadCleared(placeholder: Drawable?) {/* Do nothing */
                                }
                            })
                    }
                    else -> {
                        val course = if (it.course != null) it.course!!.toFloat() else 0F
                        // The arrow drawable is tinted with the colour resource from OthersHelpers
                        // and turned by the course, with 0 when the course is null.
                        val arrowColor = OthersHelpers.getDeviceArrowColor(it)
                        it.iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(getBitmapFromVectorDrawable(mContext, R.drawable.marker_arrow,arrowColor,course)
                        )
                    }
                }
            }
            // Blocks this background thread, not the main thread, until every remote load has
            // called countDown from either callback. The descriptors are then set before the list
            // reaches the main thread.
            iconLoads.await()
            uiThread (asyncLoadBitmapsUiBlock(this@LocalMapActivityData, listOfDevices))
        }
    }

    //gets bitmap from the tinted arrow drawable rotated by the course
    internal fun getBitmapFromVectorDrawable(context: Context, drawableId: Int ,tint: Int,course :Float): Bitmap {
        var drawable = ContextCompat.getDrawable(context, drawableId)
        drawable?.setTint(ContextCompat.getColor(context, tint))
        drawable = DrawableCompat.wrap(drawable!!).mutate()


        // The bitmap takes the drawable's own size, so the drawable must report a positive
        // intrinsic width and height, or createBitmap throws.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0,0, canvas.width, canvas.height)
        drawable.draw(canvas)
        val matrix = Matrix()
        // The rotation is about the origin, but createBitmap works out new bounds, so the result
        // holds the whole turned arrow.
        matrix.postRotate(course)
        return  Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }


    /**
     * Picks the switch by drawable id, and ids outside these four change nothing. Each setter
     * updates its LiveData before writing to ShPref.
     */
    private fun updatePreferences(item: SelectableTypeImage) {
        when (item.imageId) {
            R.drawable.map_config_tails -> setTails(item.isSelected)
            R.drawable.map_config_geofencences -> setGeofences(item.isSelected)
            R.drawable.map_config_poi -> setPoi(item.isSelected)
            R.drawable.map_config_live_traffic -> setLiveTraffic(item.isSelected)
        }
    }

    private fun setPoi(selected: Boolean) {
        poisStatus.value = selected
        ShPref.put("pois_status_selected", selected)
    }

    private fun setGeofences(isSelected: Boolean) {
        geofencesStatus.value = isSelected
        ShPref.put("geofences_status_selected", isSelected)
    }

    private fun setTails(isSelected: Boolean) {
        tailsStatus.value = isSelected
        ShPref.put("tails_status_selected", isSelected)
    }

    private fun setLiveTraffic(isSelected: Boolean) {
        Log.i("fsdfdsf","setLiveTraffic" + isSelected)
        liveTrafficStatus.value = isSelected
        ShPref.put("live_traffic_selected", isSelected)
    }

    private fun getGeofencesStatus(): Boolean{
        return ShPref.getBoolean("geofences_status_selected", false)
    }

    /**
     * Tails are on by default, while geofences, POIs and live traffic are off until the user turns
     * them on.
     */
    private fun getTailsStatus(): Boolean{
        return ShPref.getBoolean("tails_status_selected", true)
    }

    private fun getPoisStatus(): Boolean{
        return ShPref.getBoolean("pois_status_selected", false)
    }

    private fun getLiveTrafficStatus(): Boolean{
        return ShPref.getBoolean("live_traffic_selected", false)
    }

    /**
     * Any exception from the DAO is returned as an Error holding its message, with a fixed message
     * when it has none, so the caller never sees the exception itself.
     */
    suspend fun getDeviceTimestampOffset(device: Device): ResultWrapper<Long> {
        return withContext(ioDispatcher) {
            try {
                ResultWrapper.Success(devicesDao.getDeviceTimestampOffset(device.id))
            } catch (e: Exception) {
                ResultWrapper.Error(e.localizedMessage ?: "Something went wrong")
            }
        }
    }

    /**
     * Unlike getDeviceTimestampOffset, nothing is caught here, so a DAO failure reaches the
     * calling coroutine as an exception.
     */
    suspend fun getDeviceMovedTimestamp(device: Device): Long {
        return withContext(ioDispatcher) {
            devicesDao.getDeviceMovedTimestamp(device.id)
        }
    }

}
