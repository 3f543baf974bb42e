/*
 * Keeps the login screen's state: the e-mail and password typed so far, the flavour, language and
 * server lists read from LocalLoginActivityData, and the latest login answer. connectUser starts
 * the remote call, and RemoteLoginActivityData reports back by calling setUserInfo, whose value
 * the screen observes through getUserInfo.
 */
package android.gpswox.com.gpswoxclientv3.login.viewModels

import android.app.Application
import android.gpswox.com.gpswoxclientv3.login.repository.local.LocalLoginActivityData
import android.gpswox.com.gpswoxclientv3.login.repository.remote.RemoteLoginActivityData
import android.gpswox.com.gpswoxclientv3.models.AppLanguage
import android.gpswox.com.gpswoxclientv3.models.login.LoginResponse
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class LoginViewModel(app: Application) : AndroidViewModel(app) {
    private val localData = LocalLoginActivityData(app)
    /**
     * Given this view model so the answer comes back through setUserInfo.
     */
    private val remoteData = RemoteLoginActivityData(this)

    /**
     * Start as empty strings, so observers get a non-null value at once.
     */
    private val userEmail = MutableLiveData("")
    private val userPassword = MutableLiveData("")
    private val userInfo = MutableLiveData<LoginResponse>()

    fun getAppFlavor(): String = localData.getAppFlavor()
    fun getLanguagesList(): List<AppLanguage> = localData.getLanguagesList()
    fun getDisplayedServerList(): List<String> = localData.getShowingServerList()
    fun getActualServerList(): List<String> = localData.getActualServerList()

    fun setUserEmail(email: String) {
        userEmail.value = email
    }
    fun getUserEmail(): MutableLiveData<String> = userEmail

    fun setUserPassword(password: String) {
        userPassword.value = password
    }
    fun getUserPassword(): MutableLiveData<String> = userPassword

    fun connectUser(email: String, password: String) {
        remoteData.login(email, password)
    }
    fun setUserInfo(response: LoginResponse) {
        // Uses value, so it must run on the main thread, where Retrofit's enqueue callbacks arrive
        // on Android.
        userInfo.value = response
    }
    fun getUserInfo(): LiveData<LoginResponse> = userInfo
}
