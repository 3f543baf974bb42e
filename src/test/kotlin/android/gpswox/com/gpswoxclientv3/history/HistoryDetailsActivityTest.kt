/*
 * Opens the history details screen for device 1 over a period of today and checks its timeline,
 * map playback and log tabs. The period is sent as a JSON "data" extra, so the time range can be
 * changed per test. Tabs are switched through the bottom navigation and then the looper is idled.
 * Map state is read through map() on the MapView. Glide is torn down after each test.
 */
package android.gpswox.com.gpswoxclientv3.history

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.GeocoderWithOneAddress
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.HistoryDetailsActivity
import android.gpswox.com.gpswoxclientv3.map
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.maps.MapView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryDetailsActivityTest {
    private val server = TestServer.signIn()

    @After
    fun tearDown() = Glide.tearDown()

    private fun open(fromTime: String = "00:00", toTime: String = "23:59"): HistoryDetailsActivity {
        // %tF formats the Calendar as year-month-day, so the period is always the day the test
        // runs.
        val today = "%tF".format(Calendar.getInstance())
        val data = """{"device_id":1,"from_date":"$today","to_date":"$today","from_time":"$fromTime","to_time":"$toTime"}"""
        return Robolectric.buildActivity(
            HistoryDetailsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), HistoryDetailsActivity::class.java).putExtra("data", data)
        ).setup().get()
    }

    /**
     * Waits until the list shows exactly count rows, and returns it.
     */
    private fun HistoryDetailsActivity.rows(list: Int, count: Int) =
        waitFor { findViewById<RecyclerView>(list)?.takeIf { it.childCount == count } }

    private fun HistoryDetailsActivity.show(tab: Int) {
        findViewById<BottomNavigationView>(R.id.bnHistory).selectedItemId = tab
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theTimelineListsDrivesAndStopsAndATapShowsTheRouteOnTheMap() {
        val activity = open()
        // The timeline lists five entries; the second is a drive.
        val timeline = activity.rows(R.id.rcHistoryTimeline, 5)
        val second = timeline.getChildAt(1)
        assertEquals("Drive", second.findViewById<TextView>(R.id.tvHistoryStatus).text.toString())
        assertEquals("30min · 3.47 km · 80 kph", second.findViewById<TextView>(R.id.tvHistoryDetails).text.toString())

        second.performClick()
        val map = waitFor { activity.findViewById<MapView>(R.id.mapView) }.map()
        // One line per drive or stop, an arrow on the sixth point of the first drive, and each status icon.
        waitFor { map.polylines.takeIf { it.size == 5 } }
        waitFor { map.markers.takeIf { it.size == 6 } }
        // Tapping a timeline entry moves the map camera to zoom 13.
        assertEquals(13f, map.cameraPosition.zoom)
    }

    /** Lets the playback run, two seconds a step, until it shows the point of [time]. */
    private fun playUntil(moment: TextView, time: String) {
        // At most 20 steps of two seconds, which is 40 seconds of clock. The loop returns as soon
        // as the panel ends with time, and the final assert then reports what the panel shows
        // instead.
        repeat(20) {
            if (moment.text.endsWith(time)) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        assertEquals(time, moment.text.takeLast(time.length))
    }

    @Test
    fun playbackMovesAMarkerAlongTheRouteAndPausesAfterTheEnd() {
        // Animation frames run only as the test moves the clock, as they would in real time.
        ShadowChoreographer.setPaused(true)
        val activity = open()
        activity.show(R.id.historyMapFragment)
        val map = waitFor { activity.findViewById<MapView>(R.id.mapView) }.map()
        waitFor { map.polylines.takeIf { it.size == 5 } }
        // Keeps the count of route markers so it can be compared after Stop.
        val markers = waitFor { map.markers.size.takeIf { it == 6 } }
        activity.findViewById<View>(R.id.fabPlay).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val moment = activity.findViewById<TextView>(R.id.tvDeviceMomentDateTime)
        // Playback starts at the route's first point, 08:00:00.
        assertTrue(moment.text.endsWith("08:00:00"))
        playUntil(moment, "08:20:00")
        // At 08:20:00 the panel shows that point's speed.
        assertEquals("42 kph", activity.findViewById<TextView>(R.id.tvDeviceMomentSpeed).text.toString())

        playUntil(moment, "10:10:00")
        // Five more seconds after the last point, 10:10:00, let the playback run past the end
        // before Pause is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        activity.findViewById<View>(R.id.fabPause).performClick()
        assertTrue(activity.findViewById<View>(R.id.fabPlay).isEnabled)

        // Stop after Pause takes the moving marker off, hides the panel and rewinds.
        activity.findViewById<View>(R.id.fabStop).performClick()
        // After Stop, the map is back to the six route markers and the info panel is gone.
        assertEquals(listOf(markers, View.GONE), listOf(map.markers.size, activity.findViewById<View>(R.id.llInfoContainer).visibility))
        activity.findViewById<View>(R.id.fabPlay).performClick()
        // A frame passes first, as the panel was laid out anew.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(moment.text.endsWith("08:00:00"))
    }

    @Test
    @Config(shadows = [GeocoderWithOneAddress::class])
    fun theLogShowsTotalsAndPagedMessagesAndOpensOne() {
        val activity = open()
        activity.show(R.id.logFragment)
        activity.rows(R.id.rcLog, 10)
        // The log's totals are shown once its first page of ten rows has loaded.
        assertEquals("6.43 km", activity.findViewById<TextView>(R.id.tvDistanceSum).text.toString())
        assertEquals("1h 10min", activity.findViewById<TextView>(R.id.tvMoveDuration).text.toString())
        assertEquals("0.77 l", activity.findViewById<TextView>(R.id.tvFuelConsumption).text.toString())

        val scroll = activity.findViewById<NestedScrollView>(R.id.nsvLogContainer)
        scroll.scrollTo(0, scroll.getChildAt(0).bottom - scroll.height)
        // Fires the scroll observer's callback directly, so the code watching the scroll sees that
        // the bottom was reached and loads the next page.
        ReflectionHelpers.callInstanceMethod<Unit>(scroll.viewTreeObserver, "dispatchOnScrollChanged")
        // The next page brings the list to 15 rows.
        val log = activity.rows(R.id.rcLog, 15)
        // Past the last page the spinner hides.
        scroll.scrollTo(0, scroll.getChildAt(0).bottom - scroll.height)
        ReflectionHelpers.callInstanceMethod<Unit>(scroll.viewTreeObserver, "dispatchOnScrollChanged")
        waitFor { (activity.findViewById<View>(R.id.pbLoading).visibility == View.GONE).takeIf { it } }

        log.getChildAt(14).performClick()
        // The detail dialog lives in the child fragment manager of the history nav host, under the
        // tag "detailedLog".
        val pages = activity.supportFragmentManager.findFragmentById(R.id.historyNavHost)!!.childFragmentManager
        val dialog = waitFor { pages.findFragmentByTag("detailedLog") as DialogFragment? }
        val view = waitFor { dialog.view }
        assertTrue(view.findViewById<TextView>(R.id.tvLogTime).text.endsWith("10:10:00"))
        // The address comes from the GeocoderWithOneAddress shadow set on this test.
        assertEquals("1 Main Street", view.findViewById<TextView>(R.id.tvLogAddress).text.toString())
        view.findViewById<View>(R.id.llLogAddressContainer).performClick()
        // Tapping the address starts a geo: link with the point's coordinates and zoom 15.
        assertEquals("geo:54.687,25.279?q=54.687,25.279&z=15", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun aPeriodThatEndsBeforeItStartsIsRefused() {
        // From 12:00 to 08:00 on the same day ends before it starts, so the period is refused with
        // a toast.
        open(fromTime = "12:00", toTime = "08:00")
        assertEquals("The period ends before it starts.", waitFor { ShadowToast.getTextOfLatestToast() })
    }
}
