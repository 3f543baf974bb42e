/*
 * Sends the GPRS command requests and pushes each reply's result into the view model's setters, so
 * the screen sees it through that view model's LiveData. Every error goes to setGlobalError.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands

import android.app.Application
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.utils.networking.ResultCallback

/** The GPRS command calls; results and errors reach the screen through the view model. */
class GprsCommandsRepository(private val viewModel: GprsCommandsViewModel, private val app: Application) {

    fun getCommandsData() {
        NetworkingManager.invoke().getGprsCommandsData()
            .enqueue(ResultCallback(app, viewModel::setGlobalError) { viewModel.setCommandsData(it) })
    }

    fun getDeviceCommands(deviceId: String) {
        NetworkingManager.invoke().getDeviceCommands(deviceId)
            .enqueue(ResultCallback(app, viewModel::setGlobalError) { viewModel.setDeviceCommands(it) })
    }

    /**
     * type and parameters come from GprsCommandsViewModel.sendCommand, which passes an empty type
     * when no command is picked.
     */
    fun sendCommand(deviceId: String, type: String, parameters: Map<String, Any>) {
        NetworkingManager.invoke().sendGprsCommand(deviceId, type, parameters)
            .enqueue(ResultCallback(app, viewModel::setGlobalError) { viewModel.setSendStatus(it.status) })
    }
}
