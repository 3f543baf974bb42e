/*
 * Drives the geofence list screen against the signed-in test server. It reads names from the
 * ListView adapter, opens the add/edit sheet from the add button or a tapped row, and finishes the
 * drawing screen through forResult. Saved data is then checked in the server's "geofences" items,
 * so a test passes only if the screen both shows the change and sends it. The first test covers
 * validation, colour picking, undoing a point and saving. The second edits the points and name of
 * one geofence and deletes another after a confirmation dialog.
 */
package android.gpswox.com.gpswoxclientv3.mapObjects

import android.content.DialogInterface
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.all
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.forResult
import android.gpswox.com.gpswoxclientv3.latestDialog
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.geofencing.GeofencingActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.geofencing.GeofencingDrawActivityForResult
import android.gpswox.com.gpswoxclientv3.map
import android.gpswox.com.gpswoxclientv3.sheet
import android.gpswox.com.gpswoxclientv3.waitFor
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GeofencingActivityTest {
    private val server = TestServer.signIn()
    private val activity = Robolectric.buildActivity(GeofencingActivity::class.java).setup().get()
    private val list = activity.findViewById<ListView>(R.id.lvGeofences)

    /**
     * takeIf yields null until the adapter reports exactly count rows. The items are then turned
     * into strings in row order, so callers compare whole ordered lists.
     */
    private fun names(count: Int) = waitFor { list.adapter?.takeIf { it.count == count } }
        .let { adapter -> (0 until count).map { adapter.getItem(it).toString() } }
    private fun geofence(index: Int) = server.items("geofences")[index].asJsonObject
    /**
     * Taps the row through the ListView's item-click path, passing the row as both position and
     * id. It then returns the add/edit sheet by its tag.
     */
    private fun openSheet(row: Int) = list.performItemClick(null, row, row.toLong()).let { activity.sheet("geofencing_add_edit") }

    @Test
    fun drawsAndSavesANewGeofenceInAChosenColour() {
        assertEquals(listOf("Depot area", "City centre"), names(2))
        activity.findViewById<View>(R.id.fabAdd).performClick()
        val sheet = activity.sheet("geofencing_add_edit")
        sheet.findViewById<EditText>(R.id.etGeofenceName).setText("Yard")
        sheet.findViewById<View>(R.id.fabSave).performClick()
        // Saving with no drawn points is refused with a toast. The same sheet is used for the
        // steps below.
        assertEquals("A geofence needs at least 3 points.", waitFor { ShadowToast.getTextOfLatestToast() })

        sheet.findViewById<View>(R.id.cvButtonPickColor).performClick()
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        // zip pairs the picker's SeekBars, in the order all() finds them, with 0x12, 0x34 and
        // 0x56. The assertion below expects these to become the red, green and blue of an opaque
        // colour.
        picker.all(SeekBar::class.java).zip(listOf(0x12, 0x34, 0x56)).forEach { (bar, value) -> bar.progress = value }
        // single() also checks that the picker has exactly one Button.
        picker.all(Button::class.java).single().performClick()
        assertEquals(0xFF123456.toInt(), (sheet.findViewById<View>(R.id.tvColorView).background as ColorDrawable).color)

        sheet.findViewById<View>(R.id.cvButtonDrawGeofence).performClick()
        forResult(activity, GeofencingDrawActivityForResult::class.java) { draw ->
            val map = draw.findViewById<MapView>(R.id.mapView).map()
            val status = draw.findViewById<TextView>(R.id.tvStatus)
            map.performMapClick(LatLng(1.0, 1.0))
            map.performMapClick(LatLng(2.0, 1.0))
            map.performMapClick(LatLng(9.0, 9.0))
            // Three taps meet the minimum. Undo then removes the last tap, at (9, 9), so that
            // point never reaches the saved coordinates.
            assertEquals("Now you can save Geofence", status.text.toString())
            draw.findViewById<View>(R.id.fabUndo).performClick()
            assertEquals("Select at least 3 points", status.text.toString())
            assertEquals(View.GONE, draw.findViewById<View>(R.id.fabSave).visibility)
            map.performMapClick(LatLng(2.0, 2.0))
            // After the undo and a new tap, the map holds one polygon, not a stale one beside the
            // new one.
            assertEquals(1, map.polygons.size)
            draw.findViewById<View>(R.id.fabSave).performClick()
        }
        sheet.findViewById<View>(R.id.fabSave).performClick()

        assertEquals(listOf("Depot area", "City centre", "Yard"), names(3))
        // The colour is sent as a hex string without alpha. The points are sent in tap order,
        // without the undone one.
        assertEquals("#123456", geofence(2)["polygonColor"].asString)
        assertEquals(
            """[{"latitude":1.0,"longitude":1.0},{"latitude":2.0,"longitude":1.0},{"latitude":2.0,"longitude":2.0}]""",
            geofence(2)["coordinates"].asString
        )
    }

    @Test
    fun editsTheTappedGeofenceAndDeletesAnother() {
        names(2)
        var sheet = openSheet(0)
        assertEquals("Depot area", sheet.findViewById<EditText>(R.id.etGeofenceName).text.toString())
        sheet.findViewById<View>(R.id.cvButtonDrawGeofence).performClick()
        forResult(activity, GeofencingDrawActivityForResult::class.java) { draw ->
            val map = draw.findViewById<MapView>(R.id.mapView).map()
            // The drawing screen opens with the three stored points of the tapped geofence as
            // markers.
            assertEquals(3, map.markers.size)
            map.performMapClick(LatLng(54.68, 25.29))
            draw.findViewById<View>(R.id.fabSave).performClick()
        }
        sheet.findViewById<EditText>(R.id.etGeofenceName).setText("Depot yard")
        sheet.findViewById<View>(R.id.fabSave).performClick()
        waitFor { names(2).takeIf { it == listOf("Depot yard", "City centre") } }
        // Counts the "latitude" keys in the saved string. Four points split it into five pieces,
        // and minus one gives 4: the three loaded points plus the new tap.
        assertEquals(4, server.items("geofences")[0].asJsonObject["coordinates"].asString.split("latitude").size - 1)

        sheet = openSheet(1)
        sheet.findViewById<View>(R.id.fabDelete).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("Depot yard"), names(1))
    }
}
