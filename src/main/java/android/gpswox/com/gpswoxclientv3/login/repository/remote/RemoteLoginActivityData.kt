/*
 * Sends the e-mail and password through NetworkingManager's login call and always answers through
 * LoginViewModel.setUserInfo: the server's body on success, otherwise a LoginResponse built here,
 * status 0 with the best message available, or status -99 when the call itself failed.
 */
package android.gpswox.com.gpswoxclientv3.login.repository.remote

import android.gpswox.com.gpswoxclientv3.login.viewModels.LoginViewModel
import android.gpswox.com.gpswoxclientv3.models.login.LoginResponse
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Signs in on the server; every answer reaches the screen as a LoginResponse. */
class RemoteLoginActivityData(private val viewModel: LoginViewModel) {

    fun login(email: String, password: String) {
        NetworkingManager.invoke().login(email, password).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                // -99 tells the login screen that the server could not be reached.
                viewModel.setUserInfo(LoginResponse(status = -99, message = t.localizedMessage))
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val body = response.body()
                // A successful status with an empty body is treated as a failure, with status 0.
                if (response.isSuccessful && body != null) {
                    viewModel.setUserInfo(body)
                } else {
                    // The message is NetworkingHelper's reading of the error body when there is
                    // one, otherwise the HTTP status message.
                    val message = response.errorBody()?.let { NetworkingHelper.handleErrorBody(it) } ?: response.message()
                    viewModel.setUserInfo(LoginResponse(status = 0, message = message))
                }
            }
        })
    }
}
