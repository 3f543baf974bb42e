/*
 * Covers the map utilities screen, whose tool is chosen by the "type" extra. In these tests, 1
 * gives the ruler and 2 the show-point tool. Each test builds the activity with that intent and
 * waits for the map through map(). It then taps the map or buttons and checks the tool's views.
 */
package android.gpswox.com.gpswoxclientv3.mapUtilities

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.GeocoderWithOneAddress
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapUtilities.MapUtilitiesActivity
import android.gpswox.com.gpswoxclientv3.map
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapUtilitiesActivityTest {

    /**
     * Returns the controller unstarted, so a test can choose how far to drive the lifecycle.
     * open() takes it all the way through setup().
     */
    private fun launch(type: Int) = Robolectric.buildActivity(
        MapUtilitiesActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MapUtilitiesActivity::class.java).putExtra("type", type)
    )

    private fun open(type: Int): MapUtilitiesActivity = launch(type).setup().get()

    @Test
    fun zoomWaitsForTheMapAndARotatedScreenKeepsOneTool() {
        val screen = launch(1).create().start().resume()
        // The map is still on its way: the tap does nothing.
        screen.get().findViewById<View>(R.id.fabPlus).performClick()
        val map = screen.get().findViewById<MapView>(R.id.mapView).map()
        val zoom = map.cameraPosition.zoom
        screen.get().findViewById<View>(R.id.fabPlus).performClick()
        assertEquals(zoom + 1, map.cameraPosition.zoom)

        // Recreating after the map was used, as on rotation, must leave a single tool view inside
        // R.id.include, not one per creation. idle lets posted work finish before the count.
        screen.visible().recreate()
        screen.get().findViewById<MapView>(R.id.mapView).map()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, screen.get().findViewById<ViewGroup>(R.id.include).childCount)
    }

    @Test
    fun theRulerMeasuresThePathThroughTheTappedPointsAndClears() {
        val activity = open(1)
        val map = activity.findViewById<MapView>(R.id.mapView).map()
        val distance = waitFor { activity.findViewById<TextView>(R.id.tvDistance) }
        map.performMapClick(LatLng(0.0, 0.0))
        // One point is not enough to measure.
        assertEquals("Select at least 2 points", distance.text.toString())
        map.performMapClick(LatLng(1.0, 0.0))
        map.performMapClick(LatLng(1.0, 1.0))
        // Two legs of one degree each near the equator: about 110.57 km and 111.30 km.
        assertEquals("Distance: 221.88 km", distance.text.toString())

        activity.findViewById<View>(R.id.fabDelete).performClick()
        assertEquals("Select at least 2 points", distance.text.toString())
        // Clearing removes every marker and resets the prompt.
        assertEquals(0, map.markers.size)
    }

    @Test
    @Config(shadows = [GeocoderWithOneAddress::class])
    fun showPointMarksATappedOrTypedPointWithItsAddress() {
        val activity = open(2)
        val map = activity.findViewById<MapView>(R.id.mapView).map()
        val lat = waitFor { activity.findViewById<EditText>(R.id.etLat) }
        map.performMapClick(LatLng(45.0, 10.0))
        // A tap fills the latitude field and the address line, which comes from the shadowed
        // geocoder set in Config.
        assertEquals("45.0", lat.text.toString())
        assertEquals("1 Main Street", activity.findViewById<TextView>(R.id.tvAddress).text.toString())

        activity.findViewById<View>(R.id.cvBtnAddress).performClick()
        // The address button starts a geo URI view for the marked point.
        assertEquals("geo:45.0,10.0?q=45.0,10.0&z=8", shadowOf(activity).nextStartedActivity.data.toString())

        lat.setText("95")
        activity.findViewById<View>(R.id.fabSearch).performClick()
        // 95 is outside the latitude range of -90 to 90, so the search is refused with a toast.
        assertEquals("Lat lng not valid", ShadowToast.getTextOfLatestToast())

        lat.setText("-33.5")
        activity.findViewById<View>(R.id.fabSearch).performClick()
        // The longitude field still holds 10.0 from the tap. The search must leave one marker, at
        // the typed point.
        waitFor { map.markers.singleOrNull()?.takeIf { it.position == LatLng(-33.5, 10.0) } }
    }
}
