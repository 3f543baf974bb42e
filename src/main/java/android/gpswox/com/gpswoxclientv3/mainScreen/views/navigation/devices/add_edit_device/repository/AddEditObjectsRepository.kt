/*
 * Holds the state of the add/edit device form and sends it to the server. prepareFieldsData reads
 * the cached edit data from Room on a background thread and hands it to prepareFieldsUiHandler on
 * the UI thread. The measurement, group and timezone setters store choice lists whose titles feed
 * pickers, and a picker position later maps back to an id. setEditingDevice copies an existing
 * Device into the working DeviceCreationModel, which the field setters and getters then read and
 * change. createDevice or updateDevice posts the model and reports the outcome through the shared
 * view model.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.repository

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DeviceCreationModel
import android.gpswox.com.gpswoxclientv3.models.edit_device.ArrowsColorsModel
import android.gpswox.com.gpswoxclientv3.models.edit_device.DeviceFuelMeasurement
import android.gpswox.com.gpswoxclientv3.models.edit_device.DeviceGroup
import android.gpswox.com.gpswoxclientv3.models.edit_device.Timezone
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.util.Log
import com.fasterxml.jackson.databind.ObjectMapper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddEditObjectsRepository(
    private val appContext: Context,
    val viewModel: AddEditSharedViewModel
) {

    /** Room database's objects */
    private val database = AppDatabase.getDatabase(appContext)
    /**
     * Data access object for the cached edit-screen data that prepareFieldsData loads.
     */
    private val devicesEditDao = database.deviceEditDao()

    /**
     * Each item list and its titles list are index-aligned, because map keeps order. A picker
     * position taken from a titles list is therefore also a valid index into the matching item
     * list.
     */
    private var devicesGroups: MutableList<DeviceGroup> = mutableListOf()
    private var timezones: MutableList<Timezone> = mutableListOf()
    private var measurement: MutableList<DeviceFuelMeasurement> = mutableListOf()
    private var devicesGroupsTitles: MutableList<String> = mutableListOf()
    private var timezonesTitles: MutableList<String> = mutableListOf()
    private var measurementTitles: MutableList<String> = mutableListOf()

    /**
     * The Device passed to setEditingDevice is stored here; nothing else in this class reads it.
     */
    private var deviceEditable: Device? = Device()
    /**
     * The working model that every setter writes and every getter reads; createDevice and
     * updateDevice post it.
     */
    private var device = DeviceCreationModel()
    /**
     * Stays 0 until setEditingDevice receives a device with an id.
     */
    private var deviceID: Int = 0

    /**
     * Reading Room on the main thread is not allowed, so the query runs inside doAsync. The result
     * is delivered with uiThread, which passes this repository as it.
     */
    fun prepareFieldsData() {
        doAsync {
            val editDeviceResponse = devicesEditDao.getAllEditData()
            uiThread {
                it.prepareFieldsUiHandler(editDeviceResponse, this@AddEditObjectsRepository)
            }
        }
    }

    /**
     * Copies the list, then builds titles in the same order so setMeasurnametsId positions line
     * up.
     */
    internal fun setMeasurnaments(deviceFuelMeasurements: List<DeviceFuelMeasurement>) {
        this.measurement = deviceFuelMeasurements.toMutableList()
        measurementTitles = measurement.map { it.title }.toMutableList()
    }

    internal fun setObjectGroups(devicesGroups: List<DeviceGroup>) {
        // The cast keeps the caller's list object itself, whereas the other two setters store a
        // copy.
        this.devicesGroups = devicesGroups as MutableList<DeviceGroup>
        devicesGroupsTitles = devicesGroups.map { it.title }.toMutableList()
    }

    internal fun setTimezones(timezones: List<Timezone>) {
        this.timezones = timezones.toMutableList()
        // Timezone titles come from each item's value. getTimeAdjust, by contrast, returns the
        // item's title.
        timezonesTitles = this.timezones.map { it.value }.toMutableList()
    }

    fun getTimezonesTitles() = timezonesTitles

    fun getDevicesGroupsTitles() = devicesGroupsTitles

    /**
     * A null device, or one without an id, leaves the model and deviceID unchanged. Otherwise
     * device_data, icon_colors and every field read with !! must be non-null, or this throws a
     * NullPointerException partway through the copy.
     */
    fun setEditingDevice(device: Device?) {
        deviceEditable = device
        if (device?.id != null) {
            deviceID = device.id
            this.device.tail_color = device.device_data!!.tail_color ?: ""
            // A missing name, IMEI or date becomes empty text.
            this.device.name = device.name ?: ""
            this.device.imei = device.device_data?.imei ?: ""
            this.device.expiration_date = device.device_data?.expiration_date ?: ""
            this.device.icon_id = device.device_data!!.icon_id!!
            this.device.fuel_measurement_id = device.device_data!!.fuel_measurement_id!!
            this.device.tail_length = device.device_data!!.tail_length!!
            this.device.min_moving_speed = device.device_data!!.min_moving_speed!!
            this.device.min_fuel_fillings = device.device_data!!.min_fuel_fillings!!
            this.device.min_fuel_thefts = device.device_data!!.min_fuel_thefts!!
            this.device.fuel_quantity = device.device_data!!.fuel_quantity!!
            this.device.fuel_price = device.device_data!!.fuel_price!!
            this.device.group_id = device.device_data!!.group_id!!

            this.device.device_icons_type = device.device_data!!.icon_type!!
            this.device.timezone_id = device.device_data!!.timezone_id!!

            this.device.icon_moving = device.icon_colors!!.moving!!
            this.device.icon_stopped = device.icon_colors!!.stopped!!
            this.device.icon_offline = device.icon_colors!!.offline!!
            this.device.icon_engine = device.icon_colors!!.engine!!
            this.device.sim_number = device.device_data!!.sim_number!!
            this.device.vin = device.device_data!!.vin!!
            this.device.device_model = device.device_data!!.device_model!!
            this.device.plate_number = device.device_data!!.plate_number!!
            this.device.registration_number = device.device_data!!.registration_number!!
            this.device.object_owner = device.device_data!!.object_owner!!
            // Notes are never copied from the device, so editing always starts with empty notes.
            this.device.additional_notes = ""
        }
    }

    fun setDeviceName(name: String) {
        this.device.name = name
    }

    fun setDeviceImei(imei: String) {
        this.device.imei = imei
    }

    fun setDeviceExpirationDate(expirationDate: String) {
        this.device.expiration_date = expirationDate
    }

    fun setDeviceSimNumber(deviceSimMumber: String) {
       this.device.sim_number = deviceSimMumber
    }

    fun setDeviceModel(deviceModel: String) {
        this.device.device_model = deviceModel
    }

    fun setPlateNumber(plateNr: String) {
        this.device.plate_number = plateNr
    }

    fun setVin(vin: String) {
        this.device.vin = vin
    }

    fun setRegNumber(regNumber: String) {
        this.device.registration_number = regNumber
    }

    fun setObjectOwner(owner: String) {
        this.device.object_owner = owner
    }

    fun setKmPerLiter(kmPerLiter: String) {
        this.device.fuel_quantity = kmPerLiter
    }

    fun setCostPerLiter(costPerLiter: String) {
        this.device.fuel_price = costPerLiter
    }

    fun setAdditionalNote(additionalNote: String) {
        this.device.additional_notes = additionalNote
    }

    fun setMinMovingSpeed(minMovingSpeed: Int) {
        this.device.min_moving_speed = minMovingSpeed
    }

    fun setMinFuelDiff(minFuelDiff: Int) {
        this.device.min_fuel_fillings = minFuelDiff
    }

    fun setMinFuelThefts(minFuelThefts: Int) {
        this.device.min_fuel_thefts = minFuelThefts
    }

    fun setTailLength(length: Int) {
        this.device.tail_length = length
    }

    fun setTailColor(color: String) {
        this.device.tail_color = color
    }

    fun getDeviceName() : String {
        return this.device.name
    }

    fun getDeviceImei() : String {
        return this.device.imei
    }

    fun getDeviceExpirationDate() : String {
        return this.device.expiration_date
    }

    fun getDeviceSimNumber() : String {
        return this.device.sim_number
    }

    fun getDeviceModel() : String {
        return this.device.device_model
    }

    fun getDevicePlateNumber() : String {
        return this.device.plate_number
    }

    fun getDeviceVin() : String {
        return this.device.vin
    }

    fun getRegNumber() : String {
        return this.device.registration_number
    }

    fun getObjectOwner() : String {
        return this.device.object_owner
    }

    fun getKmPerLiter() : String {
        return this.device.fuel_quantity
    }

    fun getCostPerLiter() : String {
        return this.device.fuel_price
    }

    fun getAdditionalNotes() : String {
        return this.device.additional_notes
    }

    fun getMinMovingSpeed() : Int {
        return this.device.min_moving_speed
    }

    fun getDeviceMinFuellDiff() : Int {
        return this.device.min_fuel_fillings
    }

    fun getMinFuelThefts() : Int {
        return this.device.min_fuel_thefts
    }

    fun getTailColor() : String {
        return this.device.tail_color
    }

    fun getTailLength() : Int {
        return this.device.tail_length
    }

    /**
     * Looks up the title of the measurement whose id equals fuel_measurement_id. For example, with
     * id 2 and items of ids 1 and 2, it returns the second item's title. It returns "Default" when
     * nothing matches or the matching title is null.
     */
    fun getMeasurement() : String {
        val filteredList = measurement.filter {
            this.device.fuel_measurement_id == it.id
        }
        return if (filteredList.isNotEmpty()) {
            filteredList.first().title ?: "Default"
        } else {
            "Default"
        }
    }

    /**
     * An id of 0 gives "Default". A non-zero id with no matching timezone gives an empty string,
     * not "Default".
     */
    fun getTimeAdjust() : String {
       return if (this.device.timezone_id != 0) {
           val filteredList = timezones.filter {
               this.device.timezone_id == it.id
           }
           filteredList.firstOrNull()?.title ?: ""
       } else {
           this.device.timezone_id = 0
           "Default"
       }
    }

    /**
     * Returns "Ungrouped" both when group_id is 0 and when no loaded group has that id.
     */
    fun getGroup() : String {
        return if (this.device.group_id != 0) {
            val filteredList = devicesGroups.filter {
                this.device.group_id == it.id
            }
            // The last matching group wins
            if (filteredList.isNotEmpty()) filteredList.last().title else "Ungrouped"
        } else {
            "Ungrouped"
        }

    }

    /**
     * position must be a valid index into measurement, taken from the titles list built alongside
     * it. Otherwise indexing throws IndexOutOfBoundsException.
     */
    fun setMeasurnametsId(position: Int) {
        Log.e(
            "device",
            "Selected measurement --->>> Title: "
                    + measurement[position].title + " Id: " + measurement[position].id
        )
        this.device.fuel_measurement_id = measurement[position].id
    }

    /**
     * position indexes timezones, in the same order as getTimezonesTitles.
     */
    fun setTimeAdjust(position: Int) {
        Log.e(
            "device",
            "Selected timezone --->>> Title: "
                    + timezones[position].title + " Id: " + timezones[position].id
        )
        this.device.timezone_id = timezones[position].id
    }

    /**
     * position indexes devicesGroups, in the same order as getDevicesGroupsTitles.
     */
    fun setDeviceGroup(position: Int) {
        val group = devicesGroups[position]
        Log.e("device", "Selected group --->>> Title: " + group.title + " Id: " + group.id)
        this.device.group_id = group.id
    }

    fun getDeviceId() : Int {
        return deviceID
    }

    fun getDeviceIconId() : Int {
        return this.device.icon_id
    }

    /**
     * The type string is stored with the id so the posted model says which icon set the id belongs
     * to.
     */
    fun setDeviceIconId(type: String, iconId: Int) {
        Log.e("iconId", "id:::: " + iconId)
        Log.e("iconId", "type:::: " + type)
        this.device.device_icons_type = type
        this.device.icon_id = iconId
    }

    /**
     * Records the arrow icon type and id, then all four state colours in one step.
     */
    fun setDeviceArrowInfo(arrowData: ArrowsColorsModel) {
        setDeviceIconId("arrow", arrowData.icon_id)
        this.device.icon_engine = arrowData.icon_engine
        this.device.icon_moving = arrowData.icon_moving
        this.device.icon_offline = arrowData.icon_offline
        this.device.icon_stopped = arrowData.icon_stopped
        Log.e("arrow", "setup finished, exmpl: engine color " + this.device.icon_engine)
    }

    /**
     * Builds a fresh model and overwrites only the colours that are set. An empty string keeps
     * whatever the new ArrowsColorsModel starts with.
     */
    fun getDeviceArrowColorModel() : ArrowsColorsModel {
        val arrowColorsModel = ArrowsColorsModel()
        if (this.device.icon_engine != "") {
            arrowColorsModel.icon_engine = this.device.icon_engine
        }
        if (this.device.icon_moving != "") {
            arrowColorsModel.icon_moving= this.device.icon_moving
        }
        if (this.device.icon_offline != "") {
            arrowColorsModel.icon_offline = this.device.icon_offline
        }
        if (this.device.icon_stopped != "") {
            arrowColorsModel.icon_stopped = this.device.icon_stopped
        }
        return arrowColorsModel
    }

    /**
     * Returns the live model, not a copy, so later setter calls change the object the caller
     * holds.
     */
    fun getDeviceCreationModel() : DeviceCreationModel {
        return this.device
    }

    /**
     * Jackson turns the model into a map keyed by property names, and toMap makes an immutable
     * copy. The request is enqueued asynchronously, so this returns before the server answers.
     */
    fun updateDevice(deviceId: Int, device: DeviceCreationModel) {
        val paramObject = (ObjectMapper().convertValue(device, Map::class.java) as Map<String, Any?>).toMap()
        NetworkingManager().editDevice(deviceId, paramObject).enqueue(object : Callback<Void?> {
            override fun onFailure(call: Call<Void?>, t: Throwable) {
                // A transport failure, where no HTTP response arrived, is reported with the
                // exception's localized message.
                viewModel.setErrorMessage(t.localizedMessage)
            }

            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                handleResponse(response)
            }

        })
    }

    /**
     * Works like updateDevice but with no id, so the request asks the server to make a new device.
     */
    fun createDevice(device: DeviceCreationModel) {
        val paramObject = (ObjectMapper().convertValue(device, Map::class.java) as Map<String, Any?>).toMap()
        NetworkingManager().createDevice(paramObject).enqueue(object : Callback<Void?> {
            override fun onFailure(call: Call<Void?>, t: Throwable) {
                viewModel.setErrorMessage(t.localizedMessage)
            }

            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                handleResponse(response)
            }

        })
    }

    /**
     * Any HTTP response ends here. A 2xx status sets the call response to true. Other statuses
     * report the parsed error body, or a generic message when there is no body.
     */
    private fun handleResponse(response: Response<Void?>) {
        if (response.isSuccessful) {
            viewModel.setCallResponse(true)
        } else {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                viewModel.setErrorMessage(NetworkingHelper.handleErrorBody(errorBody))
            } else {
                viewModel.setErrorMessage(appContext.getString(R.string.something_wrong))
            }
        }
    }
}
