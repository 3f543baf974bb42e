package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.Context
import android.gpswox.com.gpswoxclientv3.login.repository.local.LocalLoginActivityData
import android.gpswox.com.gpswoxclientv3.models.AppLanguage

object OthersHelpers {

    /** The languages the app offers, the chosen one marked; the same list the login screen shows. */
    fun getLanguagesList(context: Context): List<AppLanguage> = LocalLoginActivityData(context).getLanguagesList()
}
