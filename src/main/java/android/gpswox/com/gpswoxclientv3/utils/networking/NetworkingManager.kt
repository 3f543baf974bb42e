package android.gpswox.com.gpswoxclientv3.utils.networking

import android.os.Handler
import android.os.Looper
import net.alexandroid.shpref.ShPref
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale

/**
 * The API of the server stored under "base_app_url". NetworkingManager() and NetworkingManager.invoke()
 * both give it; createRetrofit() builds it again after the server changes.
 */
object NetworkingManager {

    private var api: ApiInterface? = null

    operator fun invoke(): ApiInterface = api ?: createRetrofit()

    fun createRetrofit(): ApiInterface {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val url = request.url().newBuilder()
                .addQueryParameter("user_api_hash", ShPref.getString("user_hash_key_api", ""))
                .addQueryParameter("lang", Locale.getDefault().language)
                .build()
            chain.proceed(request.newBuilder().url(url).build())
        }.build()
        val mainThread = Handler(Looper.getMainLooper())
        // Before a server is chosen there is no stored URL yet; the login screen sets one before any call.
        val baseUrl = ShPref.getString("base_app_url", "").ifEmpty { "http://localhost/api/" }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .callbackExecutor { mainThread.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiInterface::class.java)
            .also { api = it }
    }
}
