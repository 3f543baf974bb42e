/*
 * Robolectric tests of the GPRS commands screen against a TestServer session. Opened with a
 * DEVICE_ID extra, it hides the device picker and sends the chosen command with the values of the
 * fields built for it; opened plainly, a device is picked first, and a command sent without its
 * text is refused with a toast while the server stores nothing.
 */
package android.gpswox.com.gpswoxclientv3.tools

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.latestDialog
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands.GprsCommandsActivity
import android.gpswox.com.gpswoxclientv3.pickInDialog
import android.gpswox.com.gpswoxclientv3.waitFor
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GprsCommandsActivityTest {

    /**
     * The default intent carries no extras.
     */
    private fun open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), GprsCommandsActivity::class.java)) =
        Robolectric.buildActivity(GprsCommandsActivity::class.java, intent).setup().get()

    private fun GprsCommandsActivity.chooseCommand(index: Int) {
        waitFor { findViewById<View>(R.id.llCommandsSelectorContainer).takeIf { it.visibility == View.VISIBLE } }
        findViewById<View>(R.id.cvButtonSelectCommand).performClick()
        pickInDialog(index)
    }

    @Test
    fun sendsTheCommandWithItsParametersToTheDeviceItWasOpenedFor() {
        // Signed in before open, since setup() already runs the activity's lifecycle.
        val server = TestServer.signIn()
        val activity = open(Intent(RuntimeEnvironment.getApplication(), GprsCommandsActivity::class.java)
            .putExtra(GprsCommandsActivity.DEVICE_ID, 1))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llDeviceSelectContainer).visibility)
        // Command index 1 is sent as type positionPeriodic.
        activity.chooseCommand(1)

        val fields = activity.findViewById<LinearLayout>(R.id.llDynamicLayoutContainer)
        // Three fields in this order: a selector, a single-line field and an input with a hint;
        // the getChildAt calls rely on that order.
        assertEquals(3, fields.childCount)
        fields.getChildAt(0).findViewById<View>(R.id.cvSelectorButton).performClick()
        pickInDialog(1)
        // Selector index 1 reads 'Minutes' and is sent as unit 'minute'.
        assertEquals("Minutes", fields.getChildAt(0).findViewById<TextView>(R.id.tvSelectorText).text.toString())
        fields.getChildAt(1).findViewById<EditText>(R.id.tilEtSingleLine).setText("5")
        fields.getChildAt(2).findViewById<EditText>(R.id.etInput).setText("night")
        assertEquals("Kept with the command", fields.getChildAt(2).findViewById<TextView>(R.id.tvHint).text.toString())

        activity.findViewById<View>(R.id.fabSend).performClick()
        assertEquals("Command sent", waitFor { ShadowToast.getTextOfLatestToast() })
        // Compared as exact text, so key order and types count: device_id is a number, while
        // frequency stays the string '5'. single() fails unless exactly one command was stored.
        assertEquals(
            """{"device_id":1,"type":"positionPeriodic","parameters":{"unit":"minute","frequency":"5","note":"night"}}""",
            server.items("sentCommands").single().toString()
        )
    }

    @Test
    fun fromToolsThePickedDeviceGivesItsCommandsAndAMissingValueShowsTheError() {
        val server = TestServer.signIn()
        val activity = open()
        // The device count must reach 4 before the device picker is used.
        waitFor { activity.findViewById<TextView>(R.id.tvDevicesCount).text.takeIf { it == "4" } }
        activity.findViewById<View>(R.id.cvButtonSelectDevices).performClick()
        pickInDialog(1)
        activity.chooseCommand(0)
        // Index 0 of the command list for the picked device is 'Custom command'.
        assertEquals("Custom command", latestDialog().listView.adapter.getItem(0).toString())

        activity.findViewById<View>(R.id.fabSend).performClick()
        // With the custom command's text left empty the send is refused, and no command reaches
        // the server.
        assertEquals("Command text is required.", waitFor { ShadowToast.getTextOfLatestToast() })
        assertEquals(0, server.items("sentCommands").size())
    }
}
