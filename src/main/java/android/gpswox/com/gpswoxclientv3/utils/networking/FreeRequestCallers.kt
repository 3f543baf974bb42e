package android.gpswox.com.gpswoxclientv3.utils.networking

import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import net.alexandroid.shpref.ShPref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Calls whose answer no screen waits for. */
object FreeRequestCallers {

    /** Sends the push token; once the server has it, it is kept, so that it is sent again only when it changes. */
    fun updateTokenServerRequest(token: String) {
        NetworkingManager.invoke().updateFcmToken(token).enqueue(object : Callback<SuccessResponse> {
            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {}

            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                if (response.isSuccessful) ShPref.put("fcm_token_key", token)
            }
        })
    }
}
