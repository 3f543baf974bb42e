/*
 * Tests the icon picker started from the device form. Each test opens the form and taps the marker
 * button. forResult runs a block inside the started picker, and its result goes back to the form.
 * The form is then saved, and the device's icon fields are checked on the server. The picker's
 * arrow, rotating and icon pages are switched through its bottom navigation.
 */
package android.gpswox.com.gpswoxclientv3.devices

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.forResult
import android.gpswox.com.gpswoxclientv3.history.closeAppDatabase
import android.gpswox.com.gpswoxclientv3.latestDialog
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.IconSelectActivity
import android.gpswox.com.gpswoxclientv3.pickInDialog
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class IconSelectActivityTest {
    private val server = signInWithDevices()

    @After
    fun closeDatabase() = closeAppDatabase()

    /**
     * Switches to the page for item and waits until its list shows exactly rows children.
     */
    private fun IconSelectActivity.page(item: Int, list: Int, rows: Int): RecyclerView {
        findViewById<BottomNavigationView>(R.id.bnvIcons).selectedItemId = item
        return waitFor { findViewById<RecyclerView>(list).takeIf { it.childCount == rows } }
    }

    /**
     * A row counts as highlighted when its card background is the app's primary colour.
     */
    private fun RecyclerView.highlighted(index: Int) = (getChildAt(index).findViewById<CardView>(R.id.llSelectionContainer))
        .cardBackgroundColor.defaultColor == ContextCompat.getColor(context, R.color.primary)

    /**
     * Fills the two fields a new device needs, so the form can be saved after the picker returns.
     */
    private fun newDeviceForm(name: String) = openForm().apply {
        type(R.id.etObjectName, name)
        type(R.id.etObjectImei, "860000000000009")
    }

    @Test
    fun picksTheArrowColours() {
        val form = newDeviceForm("Bus 7")
        form.findViewById<View>(R.id.btnMarkerImage).performClick()
        forResult(form, IconSelectActivity::class.java) { picker ->
            assertEquals(0, picker.findViewById<ViewPager>(R.id.vpIconsSelect).currentItem)
            val moving = picker.findViewById<Button>(R.id.btnColorMoving)
            assertEquals("(Moving) Green", moving.text.toString())
            assertEquals("(Offline) Red", picker.findViewById<Button>(R.id.btnColorOffline).text.toString())
            // Waits for the click listener, since the button gets one only after the picker is
            // ready.
            waitFor { moving.takeIf { it.hasOnClickListeners() } }.performClick()
            // Closing the list without a choice keeps the colour.
            latestDialog().cancel()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("(Moving) Green", moving.text.toString())
            moving.performClick()
            // Item 7 of the colour list is shown as "purple" and saved as "purple".
            pickInDialog(7)
            assertEquals("(Moving) purple", moving.text.toString())
            picker.findViewById<View>(R.id.btnSaveArrowColorSelect).performClick()
        }
        form.saveAndFinish()
        val bus = device(server, "Bus 7")
        assertEquals("arrow", bus.data("icon_type"))
        // Only the moving colour changes; the other three keep the values they had when the picker
        // opened.
        assertEquals("""{"moving":"purple","stopped":"yellow","offline":"red","engine":"blue"}""", bus["icon_colors"].toString())
    }

    @Test
    fun picksARotatingIcon() {
        val form = newDeviceForm("Bus 8")
        form.findViewById<View>(R.id.btnMarkerImage).performClick()
        forResult(form, IconSelectActivity::class.java) { picker ->
            val icons = picker.page(R.id.rotating, R.id.rcRotatingIcons, 3)
            assertEquals(1, picker.findViewById<ViewPager>(R.id.vpIconsSelect).currentItem)
            // The second rotating icon has id 6, which the form reports in a toast and saves as
            // icon_id.
            icons.getChildAt(1).performClick()
        }
        assertEquals("Device icon id: 6", ShadowToast.getTextOfLatestToast())
        form.saveAndFinish()
        val bus = device(server, "Bus 8")
        assertEquals("rotating", bus.data("icon_type"))
        assertEquals("6", bus.data("icon_id"))
    }

    @Test
    fun picksAnIconInPlaceOfTheDevicesOne() {
        val form = openForm("3")
        waitFor { form.text(R.id.etObjectName).takeIf { it == "Car 3" } }
        form.findViewById<View>(R.id.btnMarkerImage).performClick()
        forResult(form, IconSelectActivity::class.java) { picker ->
            val icons = picker.page(R.id.icon, R.id.rcIcons, 4)
            // Car 3's current icon is row 1, so only that row is highlighted when the page opens.
            assertEquals(true, icons.highlighted(1))
            assertEquals(false, icons.highlighted(3))
            icons.getChildAt(3).performClick()
        }
        assertEquals("Device icon id: 4", ShadowToast.getTextOfLatestToast())
        form.saveAndFinish()
        val car = device(server, "Car 3")
        assertEquals("icon", car.data("icon_type"))
        assertEquals("4", car.data("icon_id"))
    }

    @Test
    fun rowsScrolledIntoViewAreNotHighlighted() {
        // The stand-in keeps the form's offers, icons among them, in its store.
        val offered = ReflectionHelpers.getField<JsonObject>(server, "store").getAsJsonObject("deviceEditData").getAsJsonArray("deviceIcons")
        repeat(40) { id -> offered.add(JsonObject().apply {
            addProperty("id", 100 + id); addProperty("type", "rotating"); addProperty("path", "images/device_icons/rotating/car.png") }) }
        val form = openForm("2")
        waitFor { form.text(R.id.etObjectName).takeIf { it == "Van 2" } }
        form.findViewById<View>(R.id.btnMarkerImage).performClick()
        forResult(form, IconSelectActivity::class.java) { picker ->
            picker.findViewById<BottomNavigationView>(R.id.bnvIcons).selectedItemId = R.id.rotating
            val icons = waitFor { picker.findViewById<RecyclerView>(R.id.rcRotatingIcons).takeIf { it.childCount > 0 } }
            // Van 2's icon is row 2 and is highlighted before any scrolling.
            assertEquals(true, icons.highlighted(2))
            // Van 2's icon scrolls off, and its row's view comes back for other icons.
            repeat(8) { icons.scrollBy(0, 50) }
            // After eight scrolls of 50 pixels, no visible row is highlighted, including the row
            // whose view is reused for other icons.
            assertEquals(0, (0 until icons.childCount).count { icons.highlighted(it) })
            picker.findViewById<View>(R.id.fabExit).performClick()
        }
    }

    @Test
    fun leavesThePickerWithoutAChoice() {
        val form = openForm("3")
        waitFor { form.text(R.id.etObjectName).takeIf { it == "Car 3" } }
        form.findViewById<View>(R.id.btnMarkerImage).performClick()
        forResult(form, IconSelectActivity::class.java) { picker ->
            picker.page(R.id.icon, R.id.rcIcons, 4)
            picker.findViewById<View>(R.id.fabExit).performClick()
        }
        // Leaving without a choice shows this toast, yet the saved icon_id stays at Car 3's
        // previous value, "2".
        assertEquals("Device icon will be arrow, because not selected", ShadowToast.getTextOfLatestToast())
        form.saveAndFinish()
        assertEquals("2", device(server, "Car 3").data("icon_id"))
    }
}
