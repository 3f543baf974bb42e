/*
 * Drives the new alerts screen under Robolectric against a signed-in test server, and checks both
 * what the screen lists and what the server's "alerts" items hold afterwards. Each test gets a
 * fresh server and a fresh activity from the two field initializers. Helpers read the list's row
 * names, tap or tick rows in the latest MaterialDialog, and tick notification rows. After each
 * dialog action the main looper is idled, so posted work runs before the next check. The last test
 * calls the mapper directly, without the screen.
 */
package android.gpswox.com.gpswoxclientv3.alerts

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.AlertsNewActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.mappers.AddAlertMapper
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.model.addAlertData.AddAlertDataNetworkResponse
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.model.addAlertData.NotificationNetwork
import android.gpswox.com.gpswoxclientv3.models.alerts.alerts_new.Notification
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.afollestad.materialdialogs.list.getRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AlertsNewActivityTest {
    /**
     * The server is signed in before the activity is built, because field initializers run in
     * order; setup() takes the activity through its lifecycle until it is resumed.
     */
    private val server = TestServer.signIn()
    private val activity = Robolectric.buildActivity(AlertsNewActivity::class.java).setup().get()

    private fun view(id: Int): View = waitFor { activity.findViewById<View>(id) }
    /**
     * The takeIf gives null until the list has exactly count children, and only then are the rows
     * read. For example, names(0) waits for the list to empty and returns an empty list.
     */
    private fun names(count: Int) = waitFor { activity.findViewById<RecyclerView>(R.id.tasksList)?.takeIf { it.childCount == count } }
        .let { list -> (0 until count).map { list.getChildAt(it).findViewById<TextView>(R.id.tvAlertName).text.toString() } }
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun tapRow(index: Int) {
        // The row's view holder is fetched through waitFor because the dialog's list may not be
        // laid out yet; clicking its itemView acts like a tap on that row.
        waitFor { dialog().getRecyclerView().findViewHolderForAdapterPosition(index) }.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Ticks each given index of the multi-choice dialog, then confirms with the positive button.
     * Idling lets the confirmed choice reach the screen before the caller checks it.
     */
    private fun check(vararg indices: Int) = dialog().run {
        indices.forEach { checkItem(it) }
        getActionButton(WhichButton.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /** Ticks the box of notification [index] and gives the field of the row that then shows it. */
    private fun RecyclerView.tick(index: Int): EditText {
        // The row has to be at rest before the click, because ticking rebinds it and a click
        // during an animation would hit a holder that is about to be replaced.
        val old = waitFor { findViewHolderForAdapterPosition(index)?.takeIf { !isAnimating } }
        old.itemView.findViewById<View>(R.id.cbActive).performClick()
        // The check it != old waits for the holder bound after the tick, so the field returned
        // belongs to the row as it is now and not to the recycled view.
        return waitFor { findViewHolderForAdapterPosition(index)?.takeIf { it != old && !isAnimating } }.itemView.findViewById(R.id.etValue)
    }
    private fun snackbarText() = waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }.text.toString()

    @Test
    fun filtersTogglesAndDeletesAlerts() {
        // The three seeded alerts appear in the same order as the server lists them.
        assertEquals(listOf("Speeding trucks", "Night ignition", "Depot watch"), names(3))
        view(R.id.fabFilter).performClick()
        // Picking filter row 2 leaves only "Night ignition" on the screen.
        tapRow(2)
        assertEquals(listOf("Night ignition"), names(1))

        // Toggles the only visible row, which is the server's second alert; the wait below holds
        // until that alert's active flag has reached 1.
        activity.findViewById<RecyclerView>(R.id.tasksList).getChildAt(0).findViewById<View>(R.id.rbActive).performClick()
        waitFor { server.items("alerts")[1].asJsonObject["active"].asInt.takeIf { it == 1 } }
        // The changed alert no longer passes the filter, so the list empties.
        assertEquals(0, names(0).size)

        view(R.id.fabFilter).performClick()
        // Filter row 0 brings all three alerts back, and names(3) waits for them before the first
        // row's delete is tapped and confirmed.
        tapRow(0)
        names(3)
        activity.findViewById<RecyclerView>(R.id.tasksList).getChildAt(0).findViewById<View>(R.id.fabDelete).performClick()
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(listOf("Night ignition", "Depot watch"), names(2))
    }

    @Test
    fun createsAGeofenceAlertWithItsDevicesZonesAndNotifications() {
        names(3)
        view(R.id.fabAdd).performClick()
        // The notifications list is captured once it has its three channel rows, before any box is
        // ticked.
        val notifications = waitFor { activity.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { it.adapter?.itemCount == 3 } }
        view(R.id.fabSave).performClick()
        // Saving with no name still asks for confirmation, and only then shows the snackbar
        // message.
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("The alert needs a name", snackbarText())

        activity.findViewById<EditText>(R.id.etAlertName).setText("Yard exits")
        view(R.id.cvBtnDevices).performClick()
        // Device rows 0 and 3 show as "Truck 1, Car 4" and are saved as server ids [1,4].
        check(0, 3)
        assertEquals("Truck 1, Car 4", activity.findViewById<TextView>(R.id.tvSelectedDevices).text.toString())
        view(R.id.cvBtnTypes).performClick()
        // Type row 2 reveals the geofence section and is saved as "geofence_inout".
        dialog().checkItem(2)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitFor { activity.findViewById<View>(R.id.llGeofences).takeIf { it.visibility == View.VISIBLE } }
        // Ticking the zone-out box is saved as zone 2, and geofence row 1 is saved as [2].
        activity.findViewById<View>(R.id.cbZoneOut).performClick()
        view(R.id.cvGeofenceTypes).performClick()
        check(1)

        view(R.id.cbNotifications).performClick()
        // Row 1 is ticked by plain child position; the field is used only after it becomes
        // visible.
        waitFor { notifications.getChildAt(1) }.findViewById<View>(R.id.cbActive).performClick()
        val email = waitFor { notifications.getChildAt(1).findViewById<EditText>(R.id.etValue).takeIf { it.visibility == View.VISIBLE } }
        email.setText("me@tracker.test")
        // Rows are reused as boxes change: each shows only its own channel's field and input, and feeds only it.
        notifications.tick(1)
        assertEquals(View.GONE, notifications.tick(0).visibility)
        notifications.tick(0)
        val phone = notifications.tick(2)
        assertEquals("", phone.text.toString())
        phone.setText("+37060000000")
        assertEquals("me@tracker.test", notifications.tick(1).text.toString())

        view(R.id.fabSave).performClick()
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("Alert saved", waitFor { ShadowToast.getTextOfLatestToast() })
        assertEquals("Yard exits", names(4)[3])
        val alert = server.items("alerts")[3].asJsonObject
        assertEquals("[1,4]", alert["devices"].toString())
        assertEquals("geofence_inout", alert["type"].asString)
        assertEquals("[2]", alert["geofences"].toString())
        assertEquals(2, alert["zone"].asInt)
        // Push is stored as "1", and each of the other two channels is stored with the value typed
        // into its own field.
        assertEquals("""{"push":"1","email":"me@tracker.test","sms":"+37060000000"}""", alert["notifications"].toString())
    }

    @Test
    fun theMapperNumbersNotificationsByTheirPlace() {
        // Two network entries go in, and the mapper numbers them 0 and 1 by their position in the
        // list.
        val network = listOf(NotificationNetwork(true, "push", "Push", null, null), NotificationNetwork(false, "sms", "SMS", "", "Phone"))
        assertEquals(
            listOf(Notification(0, true, "push", "Push", null, null), Notification(1, false, "sms", "SMS", "", "Phone")),
            AddAlertMapper().mapFromEntity(AddAlertDataNetworkResponse(emptyList(), emptyList(), emptyList(), network)).notificationList
        )
    }
}
