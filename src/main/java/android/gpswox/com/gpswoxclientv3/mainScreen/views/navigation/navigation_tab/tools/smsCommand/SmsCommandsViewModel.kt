/*
 * Holds the SMS command screen's state: getData asks for the devices and templates, whose replies
 * are written through the set methods and read through the observe methods. The devices chosen
 * with setSelectedDevices are the ones sendSmsCommand sends to.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.smsCommand

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.commands.smsCommands.Data
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class SmsCommandsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The repository gets this view model, so its replies can reach the setters.
     */
    private val repo = SmsCommandsRepository(this, app)

    private val errorMessage = MutableLiveData<String>()
    fun setGlobalError(message: String) {
        errorMessage.value = message
    }
    fun observeErrorMessage(): MutableLiveData<String> = errorMessage

    private val sendStatus = MutableLiveData<Boolean>()
    fun setSendStatus(status: Boolean) {
        sendStatus.value = status
    }
    fun observeSuccessStatus(): MutableLiveData<Boolean> = sendStatus

    private val devicesList = MutableLiveData<List<Device>>()
    fun setDevicesList(list: ArrayList<Device>) {
        devicesList.value = list
    }
    fun observeDevicesList(): MutableLiveData<List<Device>> = devicesList

    private val templates = MutableLiveData<List<Data>>()
    fun setSmsTemplates(templates: List<Data>) {
        this.templates.value = templates
    }
    fun observeAllTemplates(): MutableLiveData<List<Data>> = templates

    private var selectedDevices = arrayListOf<Device>()
    fun setSelectedDevices(devices: ArrayList<Device>) {
        // The caller's list is kept, not copied, so later changes to it show up in the next send.
        selectedDevices = devices
    }

    fun getData() {
        repo.getDevicesList()
        repo.getTemplates()
    }

    fun sendSmsCommand(message: String) {
        // Only the ids go out; with no devices chosen the list is empty.
        repo.sendSmsCommand(ArrayList(selectedDevices.map { it.id }), message)
    }
}
