package android.gpswox.com.gpswoxclientv3.base

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.AppLanguage
import net.alexandroid.shpref.ShPref
import java.util.Locale

class MainApplication : Application() {

    companion object {
        private lateinit var instance: MainApplication
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        ShPref.init(this, ShPref.APPLY)
    }

    /** The running application, also when called on an instance made with MainApplication(). */
    fun mMainApplicationInstance(): MainApplication = instance

    /** Stores the language by its display name, which LocalLoginActivityData marks as selected, and applies it. */
    fun onLanguageChanged(language: AppLanguage) {
        ShPref.put("language_key_pref", language.name)
        val locale = Locale(language.languageCode, language.countryCode)
        Locale.setDefault(locale)
        val config = resources.configuration
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
