/*
 * Exercises the POI list screen on the test server. Rows are read from the RecyclerView's laid-out
 * children, edits go through the "map_type_dialog_fragment" sheet, and the icon and location
 * pickers are finished through forResult. Results are checked both in the rows and in the server's
 * "pois" items. Two tests build or drive a picker directly to check cases the plain path hides: a
 * zoom tap before the map is ready, and the highlight on recycled icon rows.
 */
package android.gpswox.com.gpswoxclientv3.mapObjects

import android.content.DialogInterface
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.forResult
import android.gpswox.com.gpswoxclientv3.latestDialog
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi.PoiActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi.activitysForResults.PoiIconSelectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi.activitysForResults.PoiLocationActivity
import android.gpswox.com.gpswoxclientv3.map
import android.gpswox.com.gpswoxclientv3.sheet
import android.gpswox.com.gpswoxclientv3.waitFor
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PoiActivityTest {
    private val server = TestServer.signIn()
    private val activity = Robolectric.buildActivity(PoiActivity::class.java).setup().get()
    private val list = activity.findViewById<RecyclerView>(R.id.rvPois)

    /**
     * childCount counts laid-out child views, so row(index) is meaningful only once rows(count)
     * has matched.
     */
    private fun rows(count: Int) = waitFor { list.takeIf { it.childCount == count } }
    private fun row(index: Int) = list.getChildAt(index)
    private fun poi(index: Int) = server.items("pois")[index].asJsonObject

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun listsThePoisAndTogglesOneActive() {
        rows(2)
        assertEquals("Depot", row(0).findViewById<TextView>(R.id.tvPoiName).text.toString())
        assertEquals("Diesel", row(1).findViewById<TextView>(R.id.tvPoiDescription).text.toString())
        // The first seeded POI starts active. Tapping the second row's radio must reach the server
        // as active "1" and check that radio.
        assertTrue(row(0).findViewById<RadioButton>(R.id.rbActive).isChecked)

        row(1).findViewById<View>(R.id.rbActive).performClick()
        waitFor { poi(1)["active"].asString.takeIf { it == "1" } }
        assertTrue(row(1).findViewById<RadioButton>(R.id.rbActive).isChecked)
    }

    @Test
    fun addsAPoiWithItsIconAndLocation() {
        rows(2)
        activity.findViewById<View>(R.id.fabAdd).performClick()
        val sheet = activity.sheet("map_type_dialog_fragment")
        sheet.findViewById<View>(R.id.fabSave).performClick()
        // A sheet with no name is rejected with a toast before any picker is used.
        assertEquals("Name must be set", waitFor { ShadowToast.getTextOfLatestToast() })

        sheet.type(R.id.etPoiName, "Warehouse")
        sheet.type(R.id.etPoiDescription, "North gate")
        sheet.findViewById<View>(R.id.cvButtonPoiIcon).performClick()
        forResult(activity, PoiIconSelectActivity::class.java) { picker ->
            val icons = picker.findViewById<RecyclerView>(R.id.rvIconSelect)
            // Six icons are expected. The one at index 2 is tapped, and the saved item below
            // expects its mapIconId to be "3".
            waitFor { icons.takeIf { it.childCount == 6 } }.getChildAt(2).performClick()
        }
        sheet.findViewById<View>(R.id.cvButtonPoiLocation).performClick()
        forResult(activity, PoiLocationActivity::class.java) { picker ->
            picker.findViewById<MapView>(R.id.mapView).map().performMapClick(LatLng(54.9, 23.9))
            assertEquals("Latitude: 54.9", picker.findViewById<TextView>(R.id.tvLat).text.toString())
            picker.findViewById<View>(R.id.fabSave).performClick()
        }
        sheet.findViewById<View>(R.id.fabSave).performClick()

        rows(3)
        val added = poi(2)
        assertEquals("Warehouse", added["name"].asString)
        assertEquals("3", added["mapIconId"].asString)
        // Coordinates are stored as a JSON string built from the picked map tap.
        assertEquals("""{"latitude":54.9,"longitude":23.9}""", added["coordinates"].asString)
    }

    @Test
    fun theLocationPickerZoomsOnceItsMapIsThere() {
        rows(2)
        activity.findViewById<View>(R.id.fabAdd).performClick()
        activity.sheet("map_type_dialog_fragment").findViewById<View>(R.id.cvButtonPoiLocation).performClick()
        // The picker is built from the intent the sheet started, using only create, start and
        // resume, so the first tap can land before map() is called.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(PoiLocationActivity::class.java, intent).create().start().resume().get()
        // The map is still on its way: the tap does nothing.
        picker.findViewById<View>(R.id.fabPlus).performClick()
        val map = picker.findViewById<MapView>(R.id.mapView).map()
        val zoom = map.cameraPosition.zoom
        picker.findViewById<View>(R.id.fabPlus).performClick()
        // Once the map exists, one tap raises the camera zoom by exactly one level.
        assertEquals(zoom + 1, map.cameraPosition.zoom)
    }

    @Test
    fun theIconPickerHighlightsOnlyThePoisIconAsItScrolls() {
        // Adds 60 icon ids, "7" through "66", so the grid is long enough to scroll and recycle
        // rows.
        repeat(60) { server.items("poiIconIds").add("${it + 7}") }
        rows(2)
        row(0).performClick()
        activity.sheet("map_type_dialog_fragment").findViewById<View>(R.id.cvButtonPoiIcon).performClick()
        forResult(activity, PoiIconSelectActivity::class.java) { picker ->
            val icons = waitFor { picker.findViewById<RecyclerView>(R.id.rvIconSelect).takeIf { it.childCount > 0 } }
            // Opened from row 0, the picker highlights that POI's icon in its first row.
            assertTrue(icons.getChildAt(0).background != null)
            // Icon 1 scrolls off, and its row is reused for other icons.
            icons.scrollBy(0, 10_000)
            // No visible row may keep a background. A recycled row that once showed the
            // highlighted icon must drop it.
            assertEquals(0, (0 until icons.childCount).count { icons.getChildAt(it).background != null })
            icons.getChildAt(0).performClick()
        }
    }

    @Test
    fun editsAndDeletesAPoi() {
        rows(2)
        row(0).performClick()
        var sheet = activity.sheet("map_type_dialog_fragment")
        assertEquals("Depot", sheet.findViewById<EditText>(R.id.etPoiName).text.toString())
        sheet.type(R.id.etPoiName, "Old depot")
        sheet.findViewById<View>(R.id.fabSave).performClick()
        // Both the server item and the list row must show the new name.
        waitFor { poi(0)["name"].asString.takeIf { it == "Old depot" } }
        waitFor { row(0).findViewById<TextView>(R.id.tvPoiName).text.takeIf { it == "Old depot" } }

        row(1).performClick()
        sheet = activity.sheet("map_type_dialog_fragment")
        sheet.findViewById<View>(R.id.fabDelete).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rows(1)
        // Deleting row 1 after confirmation leaves only the edited POI on the server.
        assertEquals(listOf("Old depot"), server.items("pois").map { it.asJsonObject["name"].asString })
    }
}
