/*
 * Sends a device's active flag to the server and reports the outcome through the owning
 * DevicesViewModel, which exposes it as LiveData. Nothing is returned: validation failure, network
 * failure and a non-2xx response each set an error message, and a 2xx response passes the original
 * device to setSuccessInfo.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.viewmodels

import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceRepository(val viewModel: DevicesViewModel) {

    fun changeDeviceActiveStatus(deviceCheck: Device) {
        val id = deviceCheck.id
        val device_data = deviceCheck.device_data

        if (deviceValid(id, device_data?.active)) {
            makeUpdateCall(deviceCheck)
        } else {
            viewModel.setErrorMessage("response_just_error")
        }
    }

    /**
     * Only the active flag is checked; the id parameter does not affect the result.
     */
    private fun deviceValid(id: Int, active: Int?) = active != null

    private fun makeUpdateCall(device: Device) {
        // The non-null assertion depends on changeDeviceActiveStatus having checked active through
        // deviceValid first.
        val active = device.device_data?.active!!
        NetworkingManager().changeDeviceActiveStatus(device.id, active).enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                viewModel.setErrorMessage("response_just_error")
            }

            // Retrofit reports 4xx/5xx here rather than in onFailure, so isSuccessful separates
            // them. The error body is parsed when present, and a fixed key is used when it is not.
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    viewModel.setSuccessInfo(device)
                } else {
                    if (response.errorBody() != null) {
                        viewModel.setErrorMessage(NetworkingHelper.handleErrorBody(response.errorBody()!!))
                    } else {
                        viewModel.setErrorMessage("response_error_no_message")
                    }
                }
            }
        })
    }
}
