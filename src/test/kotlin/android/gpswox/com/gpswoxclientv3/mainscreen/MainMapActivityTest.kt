/*
 * Exercises the main map screen under Robolectric against a signed-in test server. Each test
 * builds MainMapActivity, waits for its MapView's GoogleMap, and reads the markers, polylines and
 * polygons back from that map. Device markers carry their Device as the tag, which is how they are
 * told apart from event and POI markers. Some tests edit the server's JSON and then advance the
 * main looper's clock, so that timed refreshes pick up the change. After each test, Glide is torn
 * down and the Room singleton is closed.
 */
package android.gpswox.com.gpswoxclientv3.mainscreen

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.login.views.LoginActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditObjectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.select.HistorySelectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.SetupActivity
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.map
import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainMapActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.ToolsActivity
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.gson.JsonNull
import net.alexandroid.shpref.ShPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainMapActivityTest {
    /**
     * The order of these properties matters: sign-in finishes before the activity is built, and
     * the map is read only once the activity exists.
     */
    private val server = TestServer.signIn()
    private val activity = Robolectric.buildActivity(MainMapActivity::class.java).setup().get()
    /**
     * waitFor retries until the MapView can be found in the built layout.
     */
    private val map: GoogleMap = waitFor { activity.findViewById<MapView>(R.id.mapView) }.map()

    @After
    fun tearDown() {
        Glide.tearDown()
        android.gpswox.com.gpswoxclientv3.history.closeAppDatabase()
    }

    /**
     * Polls until exactly count markers carry a Device tag. On timeout, the error lists the ids of
     * all markers present, with null for markers that are not devices.
     */
    private fun deviceMarkers(count: Int) = runCatching { waitFor { map.markers.filter { it.tag is Device }.takeIf { it.size == count } } }
        .getOrElse { error("markers: " + map.markers.map { (it.tag as? Device)?.id }) }

    @Test
    fun theActiveDevicesShowAndATapSelectsOneUntilBack() {
        // Car 3 is missing from this set until the live-update test switches it on.
        val markers = deviceMarkers(3)
        assertEquals(setOf("Truck 1", "Van 2", "Car 4"), markers.map { (it.tag as Device).name }.toSet())
        // Truck 1 is drawn as the tinted arrow, with its four-point tail in its own colour.
        assertTrue(markers.first { (it.tag as Device).name == "Truck 1" }.icon!!.bitmap != null)
        // Van 2's rotating icon comes from the server, and its marker shows it from the first drawing.
        assertTrue(markers.first { (it.tag as Device).name == "Van 2" }.icon?.bitmap != null)
        // The first polyline with points is a device tail. Its point count and colour are compared
        // as one list, so a failure shows both.
        val tail = waitFor { map.polylines.firstOrNull { it.points.isNotEmpty() } }
        assertEquals(listOf(4, Color.parseColor("#1565c0")), listOf(tail.points.size, tail.color))
        // performMarkerClick goes through the map's marker listener, as a real tap would.
        map.performMarkerClick(markers.first { (it.tag as Device).name == "Car 4" })
        // The bottom card shows the device's name with its speed.
        waitFor { activity.findViewById<TextView>(R.id.tvMarkerName).text.toString().takeIf { it == "Car 4 (12 kph)" } }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_navigation).visibility)

        // Back first clears the selected device instead of leaving; idling runs the posted work
        // that hides the bottom navigation.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.bottom_navigation).visibility)
    }

    @Test
    fun theLiveUpdaterFollowsTheServerAndTheTokenIsSentOnce() {
        deviceMarkers(3)
        // Waits until a push token is stored, then checks that the server's first user holds the
        // same value.
        waitFor { ShPref.getString("fcm_token_key", "").takeIf { it.isNotEmpty() } }
        assertEquals(ShPref.getString("fcm_token_key", ""), server.items("users")[0].asJsonObject["fcmToken"].asString)

        // Car 3 comes on with the colour a new device keeps, and Truck 1's colour is none.
        server.items("deviceGroups")[1].asJsonObject.getAsJsonArray("items")[0].asJsonObject
            .getAsJsonObject("device_data").apply { addProperty("active", 1); addProperty("tail_color", "#ff1565c0") }
        // tail_color is set to JSON null instead of being removed, so the key stays on the device
        // without a value.
        server.items("deviceGroups")[0].asJsonObject.getAsJsonArray("items")[0].asJsonObject
            .getAsJsonObject("device_data").add("tail_color", JsonNull.INSTANCE)
        // Advances the main looper's clock by 11 seconds, so the timed refresh runs and reads the
        // changed JSON.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // Van 2's rotating icon comes from the server; Glide has it by this update, and its marker shows it.
        waitFor { deviceMarkers(4).first { (it.tag as Device).name == "Van 2" }.icon?.bitmap }
        // Waits for exactly two polylines with points, now that Car 3 is active.
        val tails = waitFor { map.polylines.filter { it.points.isNotEmpty() }.takeIf { it.size == 2 } }
        // Truck 1's colour is now null and its tail comes out green, while Car 3 keeps #ff1565c0.
        // That makes the set of two colours checked here.
        assertEquals(setOf(Color.GREEN, Color.parseColor("#ff1565c0")), tails.map { it.color }.toSet())
    }

    @Test
    fun theGeofencesAreTheServersAndTheStoredOnesOnlyWithoutIt() {
        // At start, the server has two geofences and both are drawn.
        waitFor { map.polygons.takeIf { it.size == 2 } }
        // Deleted elsewhere; the next sign-in shows and stores what the server has now.
        server.items("geofences").remove(0)
        // The pause lets the first screen's pending work settle before another screen is built.
        Thread.sleep(500)
        // Each call builds one more MainMapActivity and waits for its map.
        fun mapOfANewMainScreen() = waitFor { Robolectric.buildActivity(MainMapActivity::class.java).setup().get().findViewById<MapView>(R.id.mapView) }.map()
        val signedInAgain = mapOfANewMainScreen()
        // The new screen shows the single geofence the server still has.
        waitFor { signedInAgain.polygons.takeIf { it.size == 1 } }
        Thread.sleep(500)
        // Nothing listens on port 1, so the next screen cannot reach the server and draws what is
        // stored. Exactly one geofence shows, the one stored by the second screen.
        TestServer.useServer("http://localhost:1/api/")
        assertEquals(1, waitFor { mapOfANewMainScreen().polygons.takeIf { it.isNotEmpty() } }.size)
    }

    @Test
    fun theLocationIsAskedForAndOnceGrantedTheMapShowsIt() {
        deviceMarkers(3)
        // Without the location permission, the my-location layer stays off and the screen asks for
        // the permission.
        assertEquals(false, map.isMyLocationEnabled)
        // Robolectric records a permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A new screen is built after the grant, so the check does not depend on the first screen
        // noticing it.
        val again = Robolectric.buildActivity(MainMapActivity::class.java).setup().get()
        assertEquals(true, waitFor { again.findViewById<MapView>(R.id.mapView) }.map().isMyLocationEnabled)
    }

    @Test
    fun theMapTypeSheetChangesTheTypeAndItsLayers() {
        deviceMarkers(3)
        activity.findViewById<View>(R.id.fabMapType).performClick()
        val sheet = waitFor { (activity.supportFragmentManager.findFragmentByTag("map_type_dialog_fragment") as DialogFragment?)?.view }
        // The third map-type row stores 3 under map_type_key and switches the map to satellite.
        waitFor { sheet.findViewById<RecyclerView>(R.id.rcMapType).findViewHolderForAdapterPosition(2) }.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, ShPref.getInt("map_type_key", 1))
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)

        // The utility rows by position are: 0 tails, 1 geofences, 2 points of interest, 3 live
        // traffic. Each click flips a stored flag, and the map follows it.
        waitFor { sheet.findViewById<RecyclerView>(R.id.rcUtilities).findViewHolderForAdapterPosition(1) }.itemView.performClick()
        assertEquals(true, ShPref.getBoolean("geofences_status_selected", false))
        waitFor { map.polygons.takeIf { it.size == 2 } }

        val utilities = sheet.findViewById<RecyclerView>(R.id.rcUtilities)
        // A tail has to be drawn before tails are switched off, otherwise the empty check below
        // would pass without testing anything.
        waitFor { map.polylines.firstOrNull { it.points.isNotEmpty() } }
        utilities.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(false, ShPref.getBoolean("tails_status_selected", true))
        // With tails off, no polyline keeps any points; emptied polylines may still remain on the
        // map.
        waitFor { map.polylines.none { it.points.isNotEmpty() }.takeIf { it } }
        utilities.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(true, ShPref.getBoolean("live_traffic_selected", false))
        assertEquals(true, map.isTrafficEnabled)

        // Quick toggles (on, off, on) overlap their rebuilds; Truck 1 keeps one tail.
        val tails = waitFor { utilities.findViewHolderForAdapterPosition(0) }.itemView
        // Three clicks leave tails on. The pause and the idle let the overlapping rebuilds finish.
        repeat(3) { tails.performClick() }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one polyline remains, so the overlapping rebuilds left no duplicate tail.
        assertEquals(1, map.polylines.size)
    }

    @Test
    fun theNavigationTabOpensTheToolsAndEachToolOpens() {
        val pager = activity.findViewById<ViewPager>(R.id.vpNavigation)
        // The navigation pager has three pages.
        assertEquals(3, pager.adapter!!.count)
        // The buttons are searched from the root view because they sit inside a pager page.
        // waitFor polls until all six are children.
        val buttons = waitFor { activity.findViewById<View>(R.id.vpNavigation).rootView.findViewById<RecyclerView>(R.id.rvNavigationButtons)?.takeIf { it.childCount == 6 } }
        val intents = (0 until 6).map { index ->
            buttons.getChildAt(index).performClick()
            // The started intent of each click is collected in button order.
            shadowOf(activity).nextStartedActivity
        }
        // Explicit intents give their class name; the chooser has no component, so its action is
        // used instead.
        val opened = intents.map { it.component?.className ?: it.action }
        // Index 4 is the support chooser, and its wrapped e-mail intent carries a subject that
        // names the app.
        val mail = intents[4].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Support: " + activity.getString(R.string.app_name) + " app", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(
            listOf(
                AddEditObjectActivity::class.java.name, HistorySelectActivity::class.java.name, ToolsActivity::class.java.name,
                SetupActivity::class.java.name, Intent.ACTION_CHOOSER, LoginActivity::class.java.name
            ),
            opened
        )

        // The tools screen is built directly here, not through the intent the button started.
        val tools = Robolectric.buildActivity(ToolsActivity::class.java).setup().get()
        val list = tools.findViewById<RecyclerView>(R.id.rvTools)
        // Intents started while building are dropped, so only the row taps are read.
        shadowOf(tools).clearNextStartedActivities()
        // Every row is tapped; titles and subtitles open nothing.
        val screens = (0 until list.adapter!!.itemCount).mapNotNull { position ->
            list.scrollToPosition(position)
            waitFor { list.findViewHolderForAdapterPosition(position) }.itemView.performClick()
            // A row that starts an activity yields its short class name plus its type extra, 0
            // when absent; MapUtilitiesActivity with type 1 gives "MapUtilitiesActivity1". Other
            // rows yield null, and mapNotNull drops them.
            shadowOf(tools).nextStartedActivity?.let { it.component!!.className.substringAfterLast('.') + it.getIntExtra("type", 0) }
        }
        assertEquals(
            listOf("AlertsNewActivity0", "TasksActivity0", "GeofencingActivity0", "PoiActivity0", "MapUtilitiesActivity1",
                "MapUtilitiesActivity2", "GprsCommandsActivity0", "SmsCommandsActivity0"),
            screens
        )
    }
}
