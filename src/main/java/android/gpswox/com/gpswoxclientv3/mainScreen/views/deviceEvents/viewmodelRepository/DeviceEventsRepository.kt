/*
 * Fetches one page of a device's events over the network and passes the outcome to the view model
 * by setting its fields, not by returning it. The request is queued, so the results reach the view
 * model later, inside the Retrofit callback. A success sets the last page number and the event
 * list. Each failure path sets only the error message.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceEvents.viewmodelRepository

import android.gpswox.com.gpswoxclientv3.models.notifications.NotificationsResult
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceEventsRepository(val viewModel: DeviceEventsViewModel) {

    /**
     * Returns at once. The page and id go straight into the request, and the callback writes its
     * results to the view model afterwards.
     */
    fun getDeviceEventsEvents(page: Int, id: Int) {

        NetworkingManager().getDeviceEvents(page, id)
            .enqueue(object : Callback<NotificationsResult> {
                override fun onFailure(call: Call<NotificationsResult>, t: Throwable) {
                    // A failure without a localized message reports the fixed "response_just_error" key.
                    viewModel.errorMessage = t.localizedMessage ?: "response_just_error"
                }

                override fun onResponse(
                    call: Call<NotificationsResult>,
                    response: Response<NotificationsResult>
                ) {
                    // Branches are tried in order. For example, a success status with no body
                    // skips the first branch, normally has no error body, and so reports the
                    // generic key.
                    when {
                        response.isSuccessful && response.body() != null -> {
                            response.body()!!
                                .let {
                                    // A body without its data section, or without a last page, counts as no events.
                                    viewModel.lastPage = it.notificationsData?.last_page ?: 0
                                    // This is null when the data section or its list is missing.
                                    viewModel.deviceEventsList = it.notificationsData?.eventsList
                                }
                        }
                        response.errorBody() != null -> {
                            viewModel.errorMessage =
                                NetworkingHelper.handleErrorBody(response.errorBody()!!)
                        }
                        else -> viewModel.errorMessage = "response_just_error"
                    }
                }
            })

    }


}
