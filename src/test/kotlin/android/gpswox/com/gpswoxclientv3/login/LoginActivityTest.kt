/*
 * Tests the sign-in screen under Robolectric; before each test a fresh LoginActivity is built
 * after resetting the shared test server. The signIn helper types an e-mail and a password and
 * presses the button. Results are read from what the screen leaves behind: the next started
 * activity, toasts read and counted through ShadowToast, and values stored through ShPref. Server
 * replies arrive later, so waitFor polls for their effects.
 */
package android.gpswox.com.gpswoxclientv3.login

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.all
import android.gpswox.com.gpswoxclientv3.login.views.LoginActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainMapActivity
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import net.alexandroid.shpref.ShPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * This property is declared before activity because initialisers run top to bottom, so the
     * server is reset before the screen is built.
     */
    private val server = TestServer.server.also { it.reset() }
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun signIn(email: String, password: String) {
        activity.findViewById<EditText>(R.id.etUsername).setText(email)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<View>(R.id.btnSignIn).performClick()
    }

    @Test
    fun signingInStoresTheKeyAndPermissionsAndOpensTheMap() {
        signIn(TestServer.EMAIL, TestServer.PASSWORD)
        // nextStartedActivity stays null until the sign-in reply has been handled, so waitFor
        // polls until an intent appears.
        val started = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(MainMapActivity::class.java.name, started.component!!.className)
        // After a successful sign-in, a non-empty API key must be stored.
        assertTrue(ShPref.getString("user_hash_key_api", "").isNotEmpty())
        // The permissions from the sign-in reply are kept as JSON text under this key.
        assertEquals("""{"view":true}""", ShPref.getString("key_checklist_qr_code", ""))
        // Sign-in finishes the login screen once the map screen is started.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theChecksBeforeAndAfterTheServer() {
        // The checks run in order: the e-mail format first, then an empty password. Each check
        // shows its own toast.
        signIn("not an e-mail", "x")
        assertEquals("Enter a valid e-mail", ShadowToast.getTextOfLatestToast())
        signIn(TestServer.EMAIL, "")
        assertEquals("Enter the password", ShadowToast.getTextOfLatestToast())
        signIn(TestServer.EMAIL, "wrong")
        // The server's refusal arrives after the earlier local toasts, so waitFor skips those
        // until a toast starts with "Wrong".
        assertEquals("Wrong email or password.", waitFor { ShadowToast.getTextOfLatestToast().takeIf { it.startsWith("Wrong") } })
        // A refused sign-in stores no key.
        assertEquals("", ShPref.getString("user_hash_key_api", ""))
    }

    @Test
    fun aSecureConnectionFailureIsShownAndNotTriedOverPlainHttp() {
        // The server the screen starts with when R.string.https_on is "on"; nothing listens on port 1.
        ReflectionHelpers.setField(activity, "selectedServer", "https://localhost:1/api/")
        signIn(TestServer.EMAIL, TestServer.PASSWORD)
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Connection Failure") } }
        // Exactly one toast is shown, so no further attempt reported a failure of its own.
        assertEquals(1, ShadowToast.shownToastCount())
        // The chosen base URL is stored even though the connection failed, and it keeps its https
        // scheme.
        assertEquals("https://localhost:1/api/", ShPref.getString("base_app_url", ""))
        // No screen is started after the failure.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theLanguageSheetChangesTheLanguageAndSupportWritesAnEmail() {
        activity.findViewById<View>(R.id.tvLanguage).performClick()
        val languages = ShadowDialog.getLatestDialog().window!!.decorView.all(ListView::class.java).single()
        // The row is found by its label text instead of a fixed index, so the order of the
        // language list does not matter.
        val spanishUs = (0 until languages.adapter.count).first { languages.adapter.getItem(it).toString().contains("Spanish (US),") }
        languages.performItemClick(null, spanishUs, spanishUs.toLong())
        // The language change is applied through posted main-thread work. The looper is idled
        // before the stored name and the default locale are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Spanish (US)", ShPref.getString("language_key_pref", ""))
        assertEquals(Locale("es", "US"), Locale.getDefault())

        activity.findViewById<View>(R.id.tvSupport).performClick()
        // Support starts a chooser, and the e-mail intent itself is carried as the chooser's
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:support@tracker.test", email.data.toString())
    }
}
