package android.gpswox.com.gpswoxclientv3

import android.gpswox.com.gpswoxclientv3.login.viewModels.LoginViewModel
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import org.robolectric.Robolectric
import androidx.appcompat.app.AlertDialog
import net.alexandroid.shpref.ShPref
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.server.StandInServer
import java.util.Locale
import java.time.Duration

/** Starts the stand-in server once, and signs in through the app's own login code. */
object TestServer {
    const val EMAIL = "user@tracker.test"
    const val PASSWORD = "secret123"

    /**
     * On the port R.string.ip names, as the sign-in screen reaches it; on any free port when a test sandbox
     * before this one already holds that port.
     */
    val server: StandInServer by lazy {
        val port = RuntimeEnvironment.getApplication().getString(R.string.ip).substringAfter(':').toInt()
        runCatching { StandInServer(port).start() }.getOrElse { StandInServer(0).start() }
    }

    /** Resets the server to its seed, points the app at it and signs in as the seed user. */
    fun signIn(): StandInServer {
        server.reset()
        // The snackbar queue is a static that outlives the sandbox's tests: one left showing by an earlier test would
        // hold the next in line, where it is only weakly kept and may be collected before it shows.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        useServer("http://localhost:${server.port}/api/")
        val viewModel = LoginViewModel(RuntimeEnvironment.getApplication())
        viewModel.connectUser(EMAIL, PASSWORD)
        val response = waitFor { viewModel.getUserInfo().value }
        check(response.status == 1) { "sign-in failed: ${response.message}" }
        // What LoginActivity does with a successful answer.
        ShPref.put("user_hash_key_api", response.user_api_hash)
        return server
    }

    fun useServer(url: String) {
        ShPref.put("base_app_url", url)
        NetworkingManager.createRetrofit()
    }
}

/** Runs the main looper, a frame at a time, until [value] gives something, as the app's callbacks land there. */
fun <T : Any> waitFor(timeoutMs: Long = 5000, value: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        value()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
        Thread.sleep(5)
    }
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Taps row [index] of the list in the dialog shown last. */
fun pickInDialog(index: Int) {
    latestDialog().listView.performItemClick(null, index, index.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/** The map that a MapView hands to the app. */
fun MapView.map(): GoogleMap {
    var map: GoogleMap? = null
    getMapAsync { map = it }
    return waitFor { map }
}

/** The view of the bottom sheet shown under [tag]. */
fun FragmentActivity.sheet(tag: String): View = waitFor {
    (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.view
}

/** Launches what [activity] started for a result, lets [act] finish it, and hands the result back. */
fun <T : Activity> forResult(activity: Activity, screen: Class<T>, act: (T) -> Unit) {
    val started = shadowOf(activity).nextStartedActivityForResult
    val opened = Robolectric.buildActivity(screen, started.intent).setup().get()
    act(opened)
    waitFor { opened.isFinishing.takeIf { it } }
    // As the system does: Activity.onActivityResult, whichever class declares it.
    Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        .apply { isAccessible = true }
        .invoke(activity, started.requestCode, shadowOf(opened).resultCode, shadowOf(opened).resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
}

/** A geocoder that knows one address for every point. */
@Implements(Geocoder::class)
class GeocoderWithOneAddress {
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.US).apply { setAddressLine(0, "1 Main Street") })

    companion object {
        @JvmStatic
        @Implementation
        protected fun isPresent() = true
    }
}

/** The views of [type] in this view's tree. */
fun <T : View> View.all(type: Class<T>): List<T> = when {
    type.isInstance(this) -> listOf(type.cast(this)!!)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).all(type) }
    else -> emptyList()
}
