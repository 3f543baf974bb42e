/*
 * Robolectric tests of the SMS commands screen against a TestServer session. open waits until the
 * templates have arrived and the devices picker is usable; the message field then holds the
 * preselected template's text. Sends are checked through the JSON the server stored, and a
 * successful send finishes the activity while a refused one leaves it open.
 */
package android.gpswox.com.gpswoxclientv3.tools

import android.content.DialogInterface
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.latestDialog
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.smsCommand.SmsCommandsActivity
import android.gpswox.com.gpswoxclientv3.pickInDialog
import android.gpswox.com.gpswoxclientv3.waitFor
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SmsCommandsActivityTest {

    private fun open(intent: Intent? = null): SmsCommandsActivity {
        val activity = Robolectric.buildActivity(SmsCommandsActivity::class.java, intent).setup().get()
        // The first template is preselected once the templates arrive; the devices picker opens once they do.
        waitFor { activity.findViewById<TextView>(R.id.tvButtonTemplate).text.takeIf { it == "Locate" } }
        waitFor { activity.findViewById<View>(R.id.cvButtonSelectDevices).takeIf { it.hasOnClickListeners() } }
        return activity
    }

    @Test
    fun sendsTheChosenTemplateToTheChosenDevices() {
        val server = TestServer.signIn()
        val activity = open()
        // 'Locate' fills the message with 'WHERE#'.
        assertEquals("WHERE#", activity.findViewById<EditText>(R.id.etSmsMessage).text.toString())

        activity.findViewById<View>(R.id.cvButtonSelectTemplate).performClick()
        pickInDialog(1)
        // Template index 1 replaces it with 'RESET#'.
        assertEquals("RESET#", activity.findViewById<EditText>(R.id.etSmsMessage).text.toString())

        activity.findViewById<View>(R.id.cvButtonSelectDevices).performClick()
        pickInDialog(0)
        // Indexes 0 and 3 are both chosen before the positive button confirms them; they are sent
        // as device ids 1 and 4.
        pickInDialog(3)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.findViewById<TextView>(R.id.tvSelectedDevicesNumber).text.takeIf { it == "2" } }

        activity.findViewById<View>(R.id.fabSend).performClick()
        // takeIf gives null while isFinishing is false, so this waits for the activity to finish
        // after the send.
        waitFor { activity.isFinishing.takeIf { it } }
        // single() fails unless exactly one SMS was stored.
        assertEquals("""{"message":"RESET#","devices":[1,4]}""", server.items("sentSms").single().toString())
    }

    @Test
    fun sendsToTheDeviceItIsOpenedFor() {
        val server = TestServer.signIn()
        // As a device's sheet opens it.
        val activity = open(Intent(RuntimeEnvironment.getApplication(), SmsCommandsActivity::class.java).putExtra("device_id_incoming", 4))
        // The extra alone selects one device, without the picker being opened.
        assertEquals("1", activity.findViewById<TextView>(R.id.tvSelectedDevicesNumber).text.toString())
        activity.findViewById<View>(R.id.fabSend).performClick()
        waitFor { activity.isFinishing.takeIf { it } }
        // The preselected template's 'WHERE#' goes to device 4 only.
        assertEquals("""{"message":"WHERE#","devices":[4]}""", server.items("sentSms").single().toString())
    }

    @Test
    fun aRefusedSendShowsTheServersErrorAndStays() {
        val server = TestServer.signIn()
        val activity = open()
        activity.findViewById<View>(R.id.fabSend).performClick()
        // No device was picked, so the send is refused with this exact toast text.
        assertEquals("Select at least one device.", waitFor { ShadowToast.getTextOfLatestToast() })
        assertFalse(activity.isFinishing)
        assertEquals(0, server.items("sentSms").size())
    }
}
