/*
 * Robolectric tests of the tasks list screen against a TestServer session: scrolling to the bottom
 * loads a further page, the filter dialog narrows rows by title and invoice number, and the add
 * screen with its pickers creates a task whose stored fields are read back from the server. shown
 * and filter are the steps both tests share. Waits pair waitFor with takeIf, which gives null
 * until the screen matches.
 */
package android.gpswox.com.gpswoxclientv3.tasks

import android.app.AlertDialog
import android.content.DialogInterface
import android.gpswox.com.gpswoxclientv3.GeocoderWithOneAddress
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.forResult
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks.TasksActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks.addTask.AddTaskActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks.placePicker.PlacePickerActivity
import android.gpswox.com.gpswoxclientv3.pickInDialog
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TasksActivityTest {
    /**
     * Declared before the activity so that signIn runs first, since property initializers run in
     * order; JUnit builds a new instance for each test.
     */
    private val server = TestServer.signIn()
    private val activity = Robolectric.buildActivity(TasksActivity::class.java).setup().get()
    private val list = activity.findViewById<RecyclerView>(R.id.rvTasks)

    /**
     * takeIf gives null until the adapter holds exactly count items, so waitFor gets a value only
     * once the list shows that many rows.
     */
    private fun shown(count: Int) = waitFor { list.adapter!!.takeIf { it.itemCount == count } }

    private fun filter(title: String, invoiceNumber: String) {
        activity.findViewById<View>(R.id.fabFilter).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etFilterTitle).setText(title)
        dialog.findViewById<EditText>(R.id.etFilterInvoiceNumber).setText(invoiceNumber)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun loadsTheNextPageAtTheBottomAndFiltersByTitleAndInvoiceNumber() {
        shown(10)
        val scroll = activity.findViewById<NestedScrollView>(R.id.nsvContainer)
        // Scrolls to the end: the content child's bottom less the viewport height is the largest
        // offset, e.g. a 2000-pixel child in an 800-pixel view gives 1200.
        scroll.scrollTo(0, scroll.getChildAt(0).bottom - scroll.height)
        // What the window does on its next frame after a scroll; Robolectric draws no frames.
        ReflectionHelpers.callInstanceMethod<Unit>(scroll.viewTreeObserver, "dispatchOnScrollChanged")
        // The first page holds 10 rows; the next page adds 2, for 12 in all.
        shown(12)

        filter("pallet", "")
        shown(4)
        // Changed on the server meanwhile: the row shows the new comment under the same title.
        server.items("tasks")[8].asJsonObject.addProperty("comment", "Ring twice")
        // The server edit comes before this filter, so the row can only show the new comment if
        // the reload reads the server again.
        filter("", "inv-109")
        shown(1)
        assertEquals("Pallet 9", list.getChildAt(0).findViewById<TextView>(R.id.tvTitleSelf).text.toString())
        waitFor { list.getChildAt(0).findViewById<TextView>(R.id.textView_device_identifier_status).text.takeIf { it == "Ring twice" } }
    }

    /** Confirms the date dialog, then the time dialog it opens. */
    private fun pickDateAndTime(activity: AddTaskActivity, card: Int) {
        activity.findViewById<View>(card).performClick()
        // Two rounds: confirming the date dialog opens the time dialog, and the main looper is
        // idled before getLatestDialog is read again, so the dialog the click opened is the one
        // confirmed next; each keeps its preset value.
        repeat(2) {
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun pickPlace(activity: AddTaskActivity, card: Int, at: LatLng) {
        activity.findViewById<View>(card).performClick()
        // The block drives the picker activity that the card click started.
        forResult(activity, PlacePickerActivity::class.java) { picker ->
            val map = picker.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            // The picker's address text is expected to fill in once the camera moves to at, zoom
            // 12.
            map.getMapAsync { it.animateCamera(CameraUpdateFactory.newLatLngZoom(at, 12f)) }
            waitFor { picker.findViewById<TextView>(R.id.addressTv).text.takeIf { it.isNotEmpty() } }
            picker.findViewById<View>(R.id.done).performClick()
        }
    }

    /**
     * The shadow geocoder backs the picker's address lookup, so the delivery label reads '1 Main
     * Street'.
     */
    @Test
    @Config(shadows = [GeocoderWithOneAddress::class])
    fun addsATaskAndReloadsTheList() {
        shown(10)
        filter("pallet", "")
        shown(4)
        activity.findViewById<View>(R.id.fabAdd).performClick()
        forResult(activity, AddTaskActivity::class.java) { add ->
            add.findViewById<View>(R.id.fabSave).performClick()
            assertEquals(true, waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("The title field is required.") })
            waitFor { add.findViewById<View>(R.id.fabSave).takeIf { it.visibility == View.VISIBLE } }

            add.findViewById<EditText>(R.id.etTaskTitle).setText("Crate 13")
            add.findViewById<EditText>(R.id.etTaskInvoiceNumber).setText("INV-200")
            // performClick on a view with no listener does nothing, so the card is clicked only
            // once its listener is set.
            waitFor { add.findViewById<View>(R.id.cvBtnDevices).takeIf { it.hasOnClickListeners() } }.performClick()
            // Index 3 is stored as device_id 4.
            pickInDialog(3)
            waitFor { add.findViewById<View>(R.id.cvBtnTaskPriority).takeIf { it.hasOnClickListeners() } }.performClick()
            // Index 2 shows 'High' and is stored as priority 3.
            pickInDialog(2)
            assertEquals("High", add.findViewById<TextView>(R.id.tvSelectedTaskPriorityValue).text.toString())
            listOf(R.id.cvBtnTaskPickFromTime, R.id.cvBtnTaskPickToTime, R.id.cvBtnTaskDeliverFromTime, R.id.cvBtnTaskDeliverToTime)
                .forEach { pickDateAndTime(add, it) }
            pickPlace(add, R.id.cvBtnTaskPickupAddress, LatLng(54.7, 25.3))
            pickPlace(add, R.id.cvBtnTaskDeliveryAddress, LatLng(54.9, 23.9))
            assertEquals("1 Main Street", add.findViewById<TextView>(R.id.tvSelectedDeliveryAddressValue).text.toString())
            add.findViewById<View>(R.id.fabSave).performClick()
        }

        // 10 rows are expected after the save, not the 4 that 'pallet' showed before it.
        shown(10)
        val task = server.items("tasks").last().asJsonObject
        assertEquals("Crate 13", task["title"].asString)
        assertEquals("4", task["device_id"].asString)
        assertEquals("3", task["priority"].asString)
        assertEquals("54.9", task["delivery_address_lat"].asString)
        // Each time must read like yyyy-MM-dd HH:mm, with no seconds.
        listOf("pickup_time_from", "pickup_time_to", "delivery_time_from", "delivery_time_to")
            .forEach { assertTrue(task[it].asString.matches(Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}"""))) }
    }
}
