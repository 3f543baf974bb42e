/*
 * Holds the GPRS command screen's state: the repository writes replies into the private LiveData
 * through the set methods, and the screen reads them through the observe methods.
 * getSelectedDeviceCommands must come before sendCommand, because it records the device that
 * sendCommand targets.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands.DeviceCommandsResponse
import android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands.GprsCommandsData
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class GprsCommandsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The repository keeps this view model and calls its setters when replies arrive.
     */
    private val repo = GprsCommandsRepository(this, app)

    /** The device whose commands were loaded last; commands go to it. */
    private var deviceId = ""
    /** The command picked on the screen; its type names the command that is sent. */
    var selectedCommand: DeviceCommandsResponse? = null

    private val errorMessage = MutableLiveData<String>()
    fun setGlobalError(message: String) {
        errorMessage.value = message
    }
    fun observeErrorMessage(): MutableLiveData<String> = errorMessage

    private val successStatus = MutableLiveData<Boolean>()
    fun setSendStatus(status: Boolean) {
        successStatus.value = status
    }
    fun observeSuccessStatus(): MutableLiveData<Boolean> = successStatus

    private val commandsData = MutableLiveData<GprsCommandsData>()
    fun setCommandsData(data: GprsCommandsData) {
        commandsData.value = data
    }
    fun observerCommandsData(): MutableLiveData<GprsCommandsData> = commandsData

    private val deviceCommands = MutableLiveData<List<DeviceCommandsResponse>>()
    fun setDeviceCommands(commands: List<DeviceCommandsResponse>) {
        deviceCommands.value = commands
    }
    fun observeDeviceCommands(): MutableLiveData<List<DeviceCommandsResponse>> = deviceCommands

    fun getData() {
        // Asks for the screen's general command data; the reply arrives later through
        // setCommandsData.
        repo.getCommandsData()
    }

    fun getSelectedDeviceCommands(deviceId: String) {
        this.deviceId = deviceId
        // A command picked for the previous device is dropped, since that device's command list is
        // being replaced.
        selectedCommand = null
        repo.getDeviceCommands(deviceId)
    }

    fun sendCommand(parameters: MutableMap<String, Any>) {
        // With no command picked the type is sent empty; with no device loaded, deviceId is empty
        // too.
        repo.sendCommand(deviceId, selectedCommand?.type ?: "", parameters)
    }
}
