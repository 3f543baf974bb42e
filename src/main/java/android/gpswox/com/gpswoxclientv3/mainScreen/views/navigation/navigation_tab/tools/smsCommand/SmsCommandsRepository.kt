/*
 * Makes the three network calls behind the SMS command screen: loading the device list, loading
 * SMS templates and sending a message to a set of device ids. Each call is queued with Retrofit's
 * enqueue, so the method returns at once and the result arrives later in a callback. Nothing is
 * returned to the caller. Every outcome is pushed into the view model given at construction: data
 * goes through setDevicesList, setSmsTemplates or setSendStatus, and every failure goes through
 * setGlobalError. All three callbacks share one pattern: transport failure, successful response
 * with or without a body, and error response with or without an error body.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.smsCommand

import android.app.Application
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.commands.smsCommands.SmsTemplatesResponse
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The application is kept only to read fallback error strings.
 */
class SmsCommandsRepository(private val viewModel: SmsCommandsViewModel,private val app:Application) {

    fun getDevicesList() {
        NetworkingManager.invoke().getDevices().enqueue(object : Callback<List<DevicesCallResult>>{
            override fun onFailure(call: Call<List<DevicesCallResult>>, t: Throwable) {
                // Uses the throwable's localized message, falling back to a generic string when it
                // has none.
                val error = t.localizedMessage ?: app.getString(R.string.errorHappened)
                viewModel.setGlobalError(error)
            }

            override fun onResponse(
                call: Call<List<DevicesCallResult>>,
                response: Response<List<DevicesCallResult>>
            ) {

                // isSuccessful holds for HTTP status codes 200 to 299.
                if (response.isSuccessful) {

                    val body = response.body()

                    if (body != null) {
                        val devicesList = arrayListOf<Device>()

                        // The reply is a list of groups whose items are flattened in order; for
                        // example, groups holding 2 and 3 devices give one list of 5.
                        for (result in body) {
                            devicesList.addAll(result.items)
                        }

                        viewModel.setDevicesList(devicesList)
                    }else{
                        // A 2xx reply with no body reports the HTTP status message instead.
                        viewModel.setGlobalError(response.message())
                    }
                }else {

                    // Error replies with a body are turned into a message by
                    // NetworkingHelper.handleErrorBody, and without one a generic string is used.
                    if (response.errorBody()!=null) {

                        val error = NetworkingHelper.handleErrorBody(response.errorBody()!!)

                        viewModel.setGlobalError(error)

                    }else {

                        val error = app.getString(R.string.errorHappened)
                        viewModel.setGlobalError(error)
                    }
                }

            }
        })
    }

    fun getTemplates() {

        NetworkingManager.invoke().getSmsTemplates(1).enqueue(object : Callback<SmsTemplatesResponse>{
            override fun onFailure(call: Call<SmsTemplatesResponse>, t: Throwable) {

                // Same fallback as for the device list: the localized message if present,
                // otherwise the generic error string.
                val error = t.localizedMessage ?: app.getString(R.string.errorHappened)
                viewModel.setGlobalError(error)
            }

            override fun onResponse(
                call: Call<SmsTemplatesResponse>,
                response: Response<SmsTemplatesResponse>
            ) {

                if (response.isSuccessful) {

                    val body = response.body()

                    if (body != null) {

                        // Only the data list nested under items.userSmsTemplates is forwarded, and
                        // the rest of the reply is dropped.
                        val templates = body.items.userSmsTemplates.data

                        viewModel.setSmsTemplates(templates)
                    }else{
                        viewModel.setGlobalError(response.message())
                    }
                }else {

                    // Error handling mirrors getDevicesList: a parsed error body when present,
                    // otherwise a generic string.
                    if (response.errorBody()!=null) {

                        val error = NetworkingHelper.handleErrorBody(response.errorBody()!!)

                        viewModel.setGlobalError(error)

                    }else {

                        val error = app.getString(R.string.errorHappened)
                        viewModel.setGlobalError(error)
                    }
                }

            }
        })
    }

    /**
     * The ids and the message go out in a single request; the caller decides which devices the ids
     * refer to.
     */
    fun sendSmsCommand(selectedDevicesIds: ArrayList<Int>, message: String) {

        NetworkingManager.invoke().sendSmsCommand(message,selectedDevicesIds).enqueue(object : Callback<SuccessResponse>{
            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {

                val error = t.localizedMessage ?: app.getString(R.string.errorHappened)
                viewModel.setGlobalError(error)
            }

            override fun onResponse(
                call: Call<SuccessResponse>,
                response: Response<SuccessResponse>
            ) {

                if (response.isSuccessful) {

                    val body = response.body()

                    if (body != null) {

                        // The status flag from the body is forwarded as is, so an HTTP success can
                        // still carry a false status that the screen treats as an error.
                        val status = body.status
                        viewModel.setSendStatus(status)
                    }else{
                        viewModel.setGlobalError(response.message())
                    }
                }else {

                    // As in the other calls, an error body is parsed by NetworkingHelper, and a
                    // missing one falls back to the generic string.
                    if (response.errorBody()!=null) {

                        val error = NetworkingHelper.handleErrorBody(response.errorBody()!!)

                        viewModel.setGlobalError(error)

                    }else {

                        val error = app.getString(R.string.errorHappened)
                        viewModel.setGlobalError(error)
                    }
                }
            }
        })
    }
}
