/*
 * Gives each activity a context whose locale is the language marked selected in
 * LocalLoginActivityData, so its resources load in that language and the process default locale
 * matches; with no language selected the context passes through unchanged.
 */
package android.gpswox.com.gpswoxclientv3.base

import android.content.Context
import android.content.res.Configuration
import android.gpswox.com.gpswoxclientv3.login.repository.local.LocalLoginActivityData
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/** Shows every screen in the language stored by MainApplication.onLanguageChanged. */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val language = LocalLoginActivityData(newBase).getLanguagesList().firstOrNull { it.isSelected }
        if (language == null) {
            super.attachBaseContext(newBase)
            return
        }
        val locale = Locale(language.languageCode, language.countryCode)
        Locale.setDefault(locale)
        // A copy, so the base context's own configuration object stays as it is.
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
