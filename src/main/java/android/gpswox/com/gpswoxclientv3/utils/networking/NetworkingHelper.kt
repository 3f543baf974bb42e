/*
 * Builds the URL scheme for the server and turns failed responses into text a screen can show.
 * handleErrorBody reads the body once, prefers the per-field errors, then the message, then the
 * raw text.
 */
package android.gpswox.com.gpswoxclientv3.utils.networking

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.base.MainApplication
import com.google.gson.JsonParser
import okhttp3.ResponseBody

object NetworkingHelper {

    fun getCorrectUrlPrefix(httpsEnabled: Boolean): String = if (httpsEnabled) "https://" else "http://"

    /** The server's "message", or its field "errors" joined by lines, or else the body as it came. */
    fun handleErrorBody(errorBody: ResponseBody): String {
        // string() consumes the body, so it can be read once only; the raw text is kept for every
        // fallback.
        val text = errorBody.string()
        // Anything that is not a JSON object, such as an HTML error page, returns the raw text.
        val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return text
        // For {"errors":{"email":["taken","too long"],"name":"empty"}} the result is "taken\ntoo
        // long\nempty"; field names are dropped.
        json.get("errors")?.takeIf { it.isJsonObject }?.let { errors ->
            return errors.asJsonObject.entrySet().joinToString("\n") { (_, value) ->
                if (value.isJsonArray) value.asJsonArray.joinToString("\n") { it.asString } else value.asString
            }
        }
        // The message is used only when errors is absent or not an object, and only when message
        // is a primitive.
        return json.get("message")?.takeIf { it.isJsonPrimitive }?.asString ?: text
    }

    /**
     * With no error body at all the generic error string is returned.
     */
    fun handleErrorBody(context: Context, errorBody: ResponseBody?): String =
        errorBody?.let { handleErrorBody(it) } ?: context.getString(R.string.errorHappened)

    /** Turns the keys that repositories report without a server message into words. */
    fun getRightErrorMessage(error: String): String {
        val app = MainApplication().mMainApplicationInstance()
        return when (error) {
            "response_just_error" -> app.getString(R.string.errorHappened)
            "response_error_no_message" -> app.getString(R.string.something_wrong)
            else -> error
        }
    }
}
