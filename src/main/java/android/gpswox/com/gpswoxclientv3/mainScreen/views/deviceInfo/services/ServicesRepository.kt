/*
 * Sends the services requests through NetworkingManager using Retrofit's asynchronous enqueue and
 * reports every outcome to the view model that created it. Successful results go to setServices or
 * updateListAfterDelete, and each failure goes to setGlobalError. Retrofit on Android delivers
 * callbacks on the main thread, so the view model can set LiveData values directly.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services

import android.app.Application
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.services.Data
import android.gpswox.com.gpswoxclientv3.models.services.ServicesResponse
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServicesRepository(private val app: Application, private val viewModel: ServicesViewModel) {

    fun fetchServices(deviceId: Int) {
        NetworkingManager.invoke().getServicesByDevice(deviceId).enqueue(object : Callback<ServicesResponse> {
            override fun onFailure(call: Call<ServicesResponse>, t: Throwable) {
                // A transport failure such as no network ends here, using the exception text or,
                // if that is null, the generic error string.
                viewModel.setGlobalError(t.localizedMessage ?: app.getString(R.string.errorHappened))
            }

            override fun onResponse(call: Call<ServicesResponse>, response: Response<ServicesResponse>) {
                // There are four outcomes in this order: a 2xx response with a body publishes
                // data; a 2xx response without a body reports the HTTP status message; a non-2xx
                // response reports the parsed error body; with no error body, the generic string
                // is reported.
                if (response.isSuccessful) {
                    val servicesResponse = response.body()

                    if (servicesResponse != null) {
                        viewModel.setServices(servicesResponse.data)
                    } else viewModel.setGlobalError(response.message())
                } else if (response.errorBody() != null) {
                    viewModel.setGlobalError(NetworkingHelper.handleErrorBody(response.errorBody()!!))
                } else viewModel.setGlobalError(app.getString(R.string.errorHappened))
            }
        })
    }

    fun deleteService(selectedService: Data) {
        // Deletes by the service's id and passes the whole object on, so the view model can remove
        // the matching entry locally.
        NetworkingManager.invoke().deleteServiceFromServer(selectedService.id).enqueue(object : Callback<SuccessResponse> {
            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                viewModel.setGlobalError(t.localizedMessage ?: app.getString(R.string.errorHappened))
            }

            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                if (response.isSuccessful) {
                    val successResponse = response.body()

                    // The body's content is not inspected; any non-null success body counts as a
                    // completed delete.
                    if (successResponse != null) {
                        viewModel.updateListAfterDelete(selectedService)
                    } else viewModel.setGlobalError(response.message())
                } else if (response.errorBody() != null) {
                    viewModel.setGlobalError(NetworkingHelper.handleErrorBody(response.errorBody()!!))
                } else viewModel.setGlobalError(app.getString(R.string.errorHappened))
            }
        })
    }
}
