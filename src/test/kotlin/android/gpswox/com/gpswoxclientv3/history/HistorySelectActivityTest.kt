/*
 * Drives the history selection screen under Robolectric against a signed-in test server. The
 * devices are first copied from the server's group data into Room. The test then picks a device
 * through the search dialog and sets the start date and time through the platform picker dialogs.
 * Finally it checks the period that the search button passes to the details screen as JSON in the
 * "data" extra. The two top-level helpers are shared with the main-screen tests: storeDevices
 * fills the devices table before a screen is built, and closeAppDatabase, run after each test,
 * closes the singleton database and clears it.
 */
package android.gpswox.com.gpswoxclientv3.history

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.all
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.HistoryDetailsActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.select.HistorySelectActivity
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HistorySelectActivityTest {

    @After
    fun closeDatabase() = closeAppDatabase()

    @Test
    fun picksADeviceAndAPeriodAndOpensTheHistory() {
        val server = TestServer.signIn()
        // The devices go into Room before the activity is built, so the screen's device search has
        // rows to list.
        storeDevices(server)
        val activity = Robolectric.buildActivity(HistorySelectActivity::class.java).setup().get()
        // Before any device is chosen, the search button is hidden.
        activity.findViewById<View>(R.id.fabSearch).let { assertEquals(View.GONE, it.visibility) }

        // The card gets its click listener only after loading. takeIf gives null until a listener
        // is attached, and waitFor keeps polling on that null.
        waitFor { activity.findViewById<View>(R.id.cvBtnSelectDevice).takeIf { it.hasOnClickListeners() } }.performClick()
        val search = ShadowDialog.getLatestDialog().window!!.decorView
        // single() fails the test unless the dialog holds exactly one EditText, the field that
        // filters the list.
        search.all(EditText::class.java).single().setText("van")
        val list = search.all(ListView::class.java).single()
        // Of the stored devices, only one name contains "van", so the filtered adapter holds a
        // single row.
        assertEquals(1, list.adapter.count)
        // Clicking position 0 picks that one match, Van 2; ListView.performItemClick accepts a
        // null view.
        list.performItemClick(null, 0, 0)
        assertEquals("Van 2", activity.findViewById<TextView>(R.id.tvSelectedDeviceName).text.toString())

        // Yesterday is used so that the start day differs from the end day, which the screen fills
        // in as today.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        activity.findViewById<View>(R.id.cvBtnSelectDateFrom).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Confirming the date dialog leads to a time dialog. Idling the main looper runs the
        // posted work, so that dialog is showing before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            // 13:30 is the value checked below as from_time.
            updateTime(13, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<View>(R.id.fabSearch).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HistoryDetailsActivity::class.java.name, started.component!!.className)
        // The extra is DeviceHistoryData written as JSON; Gson reads it back so each field can be
        // checked.
        val period = Gson().fromJson(started.getStringExtra("data"), HistorySelectActivity.DeviceHistoryData::class.java)
        assertEquals(2, period.device_id)
        // %tF formats a Calendar as year-month-day, for example 2-digit month and day with a
        // 4-digit year, the form compared against from_date.
        assertEquals("%tF".format(yesterday), period.from_date)
        assertEquals("13:30", period.from_time)
        // The end of the period was never set, so it keeps today's date and 23:59.
        assertEquals("%tF".format(Calendar.getInstance()), period.to_date)
        assertEquals("23:59", period.to_time)
    }
}

/** Stores the server's devices in Room, as the main screen's device fetch does. */
fun storeDevices(server: stubs.server.StandInServer) {
    // Each deviceGroups entry holds its own items array. flatMap joins the devices of all groups
    // into one list, and Gson then maps each entry to a Device.
    val devices = server.items("deviceGroups").flatMap { group -> group.asJsonObject.getAsJsonArray("items") }
        .map { Gson().fromJson(it, Device::class.java) }
    val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).devicesDao()
    // Room refuses database work on the main thread, so the save runs on a plain thread. join
    // blocks until the rows are written.
    Thread { dao.saveAllIndividualDevices(devices) }.apply { start() }.join()
}

/** Room's singleton outlives each test's application: close it and let the next test open its own. */
fun closeAppDatabase() {
    // The singleton sits in a private static field named instance, reached by reflection. close
    // runs only if a database was opened, and the field is set to null afterwards so that no
    // closed instance stays in it.
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
