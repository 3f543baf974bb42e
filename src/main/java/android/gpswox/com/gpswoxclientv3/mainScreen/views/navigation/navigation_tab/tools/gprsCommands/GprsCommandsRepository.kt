package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands

import android.app.Application
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The GPRS command calls; results and errors reach the screen through the view model. */
class GprsCommandsRepository(private val viewModel: GprsCommandsViewModel, private val app: Application) {

    fun getCommandsData() {
        NetworkingManager.invoke().getGprsCommandsData().enqueue(callback { viewModel.setCommandsData(it) })
    }

    fun getDeviceCommands(deviceId: String) {
        NetworkingManager.invoke().getDeviceCommands(deviceId).enqueue(callback { viewModel.setDeviceCommands(it) })
    }

    fun sendCommand(deviceId: String, type: String, parameters: Map<String, Any>) {
        NetworkingManager.invoke().sendGprsCommand(deviceId, type, parameters)
            .enqueue(callback { viewModel.setSendStatus(it.status) })
    }

    private fun <T> callback(onBody: (T) -> Unit) = object : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {
            viewModel.setGlobalError(t.localizedMessage ?: app.getString(R.string.errorHappened))
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            if (response.isSuccessful) {
                if (body != null) onBody(body) else viewModel.setGlobalError(response.message())
            } else if (response.errorBody() != null) {
                viewModel.setGlobalError(NetworkingHelper.handleErrorBody(response.errorBody()!!))
            } else viewModel.setGlobalError(app.getString(R.string.errorHappened))
        }
    }
}
