package android.gpswox.com.gpswoxclientv3.utils.networking

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A callback in the repositories' usual form: the body goes to [onBody]; a failure, an empty body or the
 * server's error goes to [onError] as a message.
 */
class ResultCallback<T>(
    private val context: Context,
    private val onError: (String) -> Unit,
    private val onBody: (T) -> Unit
) : Callback<T> {

    override fun onFailure(call: Call<T>, t: Throwable) {
        onError(t.localizedMessage ?: context.getString(R.string.errorHappened))
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val body = response.body()
        if (response.isSuccessful) {
            if (body != null) onBody(body) else onError(response.message())
        } else if (response.errorBody() != null) {
            onError(NetworkingHelper.handleErrorBody(response.errorBody()!!))
        } else onError(context.getString(R.string.errorHappened))
    }
}
