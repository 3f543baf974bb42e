/*
 * Tests one device's services list, opened with device id 1, against the test server. Rows come
 * from the RecyclerView, and server state comes from "services" items filtered by device. Forms
 * run through form(): it builds ServiceAddEditActivity from the intent the list started and waits
 * for its data. It then lets the test fill the form, waits for it to finish and resumes the list.
 * The tests cover deleting, adding by odometer after an email check, and editing a service by its
 * day interval.
 */
package android.gpswox.com.gpswoxclientv3.services

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.DeviceServicesActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit.ServiceAddEditActivity
import android.gpswox.com.gpswoxclientv3.pickInDialog
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceServicesActivityTest {
    private val server = TestServer.signIn()
    private val app = RuntimeEnvironment.getApplication()
    // As the device info panel opens it.
    private val controller = Robolectric.buildActivity(
        DeviceServicesActivity::class.java, Intent(app, DeviceServicesActivity::class.java).putExtra("device_id_", 1)
    ).setup()
    private val activity = controller.get()
    private val list = activity.findViewById<RecyclerView>(R.id.rvServices)

    /**
     * Waits until exactly count rows are laid out, then returns their service names in order.
     */
    private fun names(count: Int) = waitFor { list.takeIf { it.childCount == count } }
        .let { (0 until count).map { i -> list.getChildAt(i).findViewById<TextView>(R.id.tvServiceName).text.toString() } }

    private fun services(deviceId: Int) = server.items("services").map { it.asJsonObject }.filter { it["device_id"].asInt == deviceId }

    /** Opens the form that [button] starts, lets [act] fill and save it, and comes back to the list. */
    private fun form(button: View, act: (ServiceAddEditActivity) -> Unit) {
        button.performClick()
        // The form is built from the intent the tapped button just started, so it carries the same
        // extras as the real launch.
        val form = Robolectric.buildActivity(ServiceAddEditActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // A non-empty odometer value shows that the form has loaded the device's data, so act sees
        // a filled form.
        waitFor { form.findViewById<TextView>(R.id.tvCurrentOdometerValue).text.takeIf { it.isNotEmpty() } }
        act(form)
        waitFor { form.isFinishing.takeIf { it } }
        // Pausing and resuming the list stands in for coming back from the finished form.
        controller.pause().resume()
    }

    private fun ServiceAddEditActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun listsTheDevicesServicesAndDeletesOne() {
        assertEquals(listOf("Oil change", "Inspection"), names(2))
        assertEquals("60000 km", list.getChildAt(0).findViewById<TextView>(R.id.tvExpirationDate).text.toString())

        list.getChildAt(1).findViewById<View>(R.id.fabDelete).performClick()
        assertEquals(listOf("Oil change"), names(1))
        // Deleting row 1 removes only that service of device 1. Device 2's single service is
        // untouched.
        assertEquals(listOf(1), services(1).map { it["id"].asInt })
        assertEquals("Tyres", services(2).single()["name"].asString)

        activity.findViewById<View>(R.id.fabExit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addsAServiceByOdometerAfterAnInvalidEmail() {
        names(2)
        form(activity.findViewById(R.id.fabAdd)) { form ->
            assertEquals("52340 km", form.findViewById<TextView>(R.id.tvCurrentOdometerValue).text.toString())
            assertEquals("1210 h", form.findViewById<TextView>(R.id.tvCurrentEngineHoursValue).text.toString())
            form.type(R.id.etServiceName, "Brake pads")
            form.type(R.id.etEmail, "fleet.tracker.test")
            form.findViewById<View>(R.id.cvBtnExpirationBy).performClick()
            // Item 2 of the expiration-by list is the odometer, which shows the last-service
            // input.
            pickInDialog(2)
            assertEquals("Odometer", form.findViewById<TextView>(R.id.tvUnitsOfExpirationByValue).text.toString())
            assertEquals(View.VISIBLE, form.findViewById<View>(R.id.containerInputLastService).visibility)
            form.type(R.id.etLastService, "52000")
            form.type(R.id.etInterval, "20000")
            form.type(R.id.etWhenLeftTriggerEvent, "1000")
            form.findViewById<View>(R.id.fabSave).performClick()
            // An email without @ is refused with a toast, and the form stays open for the retry.
            assertEquals("Enter a valid e-mail", waitFor { ShadowToast.getTextOfLatestToast() })

            form.type(R.id.etEmail, "fleet@tracker.test")
            form.findViewById<View>(R.id.fabSave).performClick()
        }
        assertEquals(listOf("Oil change", "Inspection", "Brake pads"), names(3))
        val added = services(1)[2]
        assertEquals("odometer", added["expiration_by"].asString)
        // The expiry is last service plus interval: 52000 + 20000 = 72000 km. The trigger
        // threshold is saved as typed.
        assertEquals("72000 km", added["expires_date"].asString)
        assertEquals(1000, added["trigger_event_left"].asInt)
    }

    @Test
    fun editsAServiceFromItsFilledForm() {
        names(2)
        form(list.getChildAt(1).findViewById(R.id.fabEdit)) { form ->
            assertEquals("Inspection", form.findViewById<EditText>(R.id.etServiceName).text.toString())
            assertEquals("15-01-2026", form.findViewById<TextView>(R.id.tvLastService).text.toString())
            // A day-based service shows the last-service date button, filled from the saved
            // service.
            assertEquals(View.VISIBLE, form.findViewById<View>(R.id.cvBtnLastService).visibility)
            form.type(R.id.etInterval, "730")
            form.findViewById<View>(R.id.cvBtnLastService).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                // DatePickerDialog months are zero-based, so 5 shows as 06 below. idle lets the
                // date callback update the text.
                updateDate(2026, 5, 1)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("01-06-2026", form.findViewById<TextView>(R.id.tvLastService).text.toString())
            form.findViewById<View>(R.id.fabSave).performClick()
        }
        // The row's expiry is the picked last-service day plus 730 days. With one leap day in
        // between, it falls one day short of two full years.
        waitFor { list.getChildAt(1).findViewById<TextView>(R.id.tvExpirationDate).text.takeIf { it == "31-05-2028" } }
        val edited = services(1)[1]
        assertEquals("days", edited["expiration_by"].asString)
        assertEquals(730, edited["interval"].asInt)

        // Only the interval changes: the row shows the new expiry, and its edit opens the service as saved.
        form(list.getChildAt(1).findViewById(R.id.fabEdit)) { form ->
            form.type(R.id.etInterval, "1095")
            form.findViewById<View>(R.id.fabSave).performClick()
        }
        // 1095 days from the same day again crosses one leap day, so the expiry is one day short
        // of three years.
        waitFor { list.getChildAt(1).findViewById<TextView>(R.id.tvExpirationDate).text.takeIf { it == "31-05-2029" } }
        list.getChildAt(1).findViewById<View>(R.id.fabEdit).performClick()
        // The row's edit intent carries the saved service as JSON, so it must hold the new
        // interval rather than the one loaded earlier.
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("service_data")!!.contains("\"interval\":1095"))
    }
}
