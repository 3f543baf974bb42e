/*
 * Holds the add/edit device form's shared state: the device's values live in
 * AddEditObjectsRepository and most members here only forward to it, while three LiveData carry
 * the save button's state, the result of a save call and an error message. Field permissions are
 * read from ShPref as JSON on each request.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.repository.AddEditObjectsRepository
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DeviceCreationModel
import android.gpswox.com.gpswoxclientv3.models.edit_device.ArrowsColorsModel
import android.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import net.alexandroid.shpref.ShPref

/** The add/edit device form, shared by the activity and its tabs; the repository holds the device. */
class AddEditSharedViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The repository is given this view model, so it can call back into it.
     */
    private val repository = AddEditObjectsRepository(app, this)

    private val saveButtonStatus = MutableLiveData<Boolean>()
    fun observeSaveButtonStatus(): LiveData<Boolean> = saveButtonStatus

    private val callStatus = MutableLiveData<Boolean>()
    fun observeCallStatus(): LiveData<Boolean> = callStatus

    private val errorMessage = MutableLiveData<String?>()
    fun observeErrorMessage(): LiveData<String?> = errorMessage

    init {
        // Starts when the view model is built, so it runs once per instance.
        repository.prepareFieldsData()
    }

    /**
     * Both read the repository on every access, so they reflect the device set by setEditingDevice
     * or the setters below.
     */
    val deviceInfo: DeviceCreationModel get() = repository.getDeviceCreationModel()
    val deviceId: Int get() = repository.getDeviceId()

    /**
     * Holds no value of its own: reads and writes go straight to the repository.
     */
    var tailColor: String
        get() = repository.getTailColor()
        set(value) = repository.setTailColor(value)

    var tailLength: Int
        get() = repository.getTailLength()
        set(value) = repository.setTailLength(value)

    /** Saving waits for the form's data (groups, time zones, fuel measurements). */
    fun setSaveButtonStatus(status: Boolean) {
        saveButtonStatus.value = status
    }

    fun setCallResponse(status: Boolean) {
        callStatus.value = status
    }

    fun setErrorMessage(message: String?) {
        errorMessage.value = message
    }

    fun setEditingDevice(device: Device?) = repository.setEditingDevice(device)

    fun updateDevice(deviceId: Int, device: DeviceCreationModel) = repository.updateDevice(deviceId, device)

    fun createDevice(device: DeviceCreationModel) = repository.createDevice(device)

    fun getDeviceName(): String? = repository.getDeviceName()
    fun getDeviceImei(): String = repository.getDeviceImei()
    fun getDeviceExpirationDate(): String = repository.getDeviceExpirationDate()
    fun setDeviceName(name: String) = repository.setDeviceName(name)
    fun setDeviceImei(imei: String) = repository.setDeviceImei(imei)
    fun setDeviceExpirationDate(date: String) = repository.setDeviceExpirationDate(date)

    fun getDeviceIconId(): Int = repository.getDeviceIconId()
    fun getDeviceArrowInfo(): ArrowsColorsModel = repository.getDeviceArrowColorModel()
    fun setDeviceIconId(type: String, iconId: Int) = repository.setDeviceIconId(type, iconId)
    fun setDeviceArrowIconData(data: ArrowsColorsModel) = repository.setDeviceArrowInfo(data)

    /** True when Color.parseColor can read [color]. */
    fun checkColor(color: String): Boolean = runCatching { Color.parseColor(color) }.isSuccess

    /** The signed-in user's right to [action] a field, from the permissions LoginActivity stored under [key]. */
    private fun permission(key: String, action: String): LiveData<Boolean> =
        MutableLiveData(Gson().fromJson(ShPref.getString(key), Map::class.java)?.get(action) == true)

    /**
     * Each call builds a new LiveData from the stored JSON at that moment, so later changes to the
     * stored permissions don't reach it. For {"view":true,"edit":false} view gives true and edit
     * false; a missing action, or a value such as 1 that Gson reads as a number, gives false.
     */
    fun getDeviceNameView() = permission("key_device_name", "view")
    fun getDeviceNameEdit() = permission("key_device_name", "edit")
    fun getDeviceImeiView() = permission("key_device_imei", "view")
    fun getDeviceImeiEdit() = permission("key_device_imei", "edit")
    fun getDeviceExpirationDateView() = permission("key_device_expiration_date", "view")
    fun getDeviceExpirationDateEdit() = permission("key_device_expiration_date", "edit")
}
