/*
 * Tests the checklist templates screen: the list, deletion, creation with validation, editing rows
 * in place, and a new template surviving a recreated screen. The activity is built when the test
 * instance is constructed, right after sign-in, and the list loads from the server's
 * "checklistTemplates", which the tests take to start with two templates. Adding and editing both
 * use the dialog tagged "row" in the activity's fragment manager; fields() appends activity rows
 * to it and returns all its activity fields. Results are read back from the store through
 * template() and activities().
 */
package android.gpswox.com.gpswoxclientv3.services

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.checklistTemplates.ServicesChecklistTemplatesActivity
import android.gpswox.com.gpswoxclientv3.pickInDialog
import android.gpswox.com.gpswoxclientv3.sheet
import android.gpswox.com.gpswoxclientv3.waitFor
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServicesChecklistTemplatesActivityTest {
    private val server = TestServer.signIn()
    /**
     * Property initialisers run in order, so the sign-in above is done before the activity starts
     * loading templates.
     */
    private val controller = Robolectric.buildActivity(ServicesChecklistTemplatesActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Looked up once; it stays valid for every test except the one that recreates the activity,
     * which does not use it afterwards.
     */
    private val list = activity.findViewById<RecyclerView>(R.id.rvTemplates)

    /**
     * Waits for exactly count children so a deletion or addition is seen before the rows are read.
     */
    private fun rows(count: Int) = waitFor { list.takeIf { it.childCount == count } }.let { (0 until count).map { list.getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun template(index: Int) = server.items("checklistTemplates")[index].asJsonObject
    private fun activities(index: Int) = template(index)["rows"].asJsonArray.map { it.asJsonObject["activity"].asString }
    /**
     * Done when no fragment tagged "row" is left, i.e. the template dialog has closed.
     */
    private fun closed() = waitFor { (activity.supportFragmentManager.findFragmentByTag("row") == null).takeIf { it } }

    /** The activity fields of the open template dialog, with [added] rows added first. */
    private fun fields(dialog: View, vararg added: String): List<EditText> {
        // Each add click appends one EditText at the end of the container, so the text goes into
        // its last child.
        added.forEach { text ->
            dialog.findViewById<View>(R.id.btnAddView).performClick()
            dialog.findViewById<LinearLayout>(R.id.llActivitysContainer).let { it.getChildAt(it.childCount - 1) as EditText }.setText(text)
        }
        val container = dialog.findViewById<LinearLayout>(R.id.llActivitysContainer)
        // Returns every child cast to EditText, the template's existing activities first and then
        // any added here.
        return (0 until container.childCount).map { container.getChildAt(it) as EditText }
    }

    @Test
    fun listsTheTemplatesAndDeletesOne() {
        val shown = rows(2)
        assertEquals(listOf("Before a trip", "Oil change"), shown.map { it.text(R.id.tvTemplateName) })
        assertEquals(listOf("Pre-trip", "Service"), shown.map { it.text(R.id.tvTemplateType) })

        // Deletes the second template ("Oil change"), leaving only the template with id 2 in the
        // store.
        shown[1].findViewById<View>(R.id.fabDelete).performClick()
        assertEquals("Before a trip", rows(1)[0].text(R.id.tvTemplateName))
        assertEquals(listOf(2), server.items("checklistTemplates").map { it.asJsonObject["id"].asInt })

        activity.findViewById<View>(R.id.fabExit).performClick()
        // The exit button finishes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun createsATemplateOnceItHasAName() {
        rows(2)
        activity.findViewById<View>(R.id.fabAdd).performClick()
        val dialog = activity.sheet("row")
        // Saving with no name is refused before anything else is checked.
        dialog.findViewById<View>(R.id.fabSave).performClick()
        assertEquals("Name must be set", waitFor { ShadowToast.getTextOfLatestToast() })

        dialog.findViewById<EditText>(R.id.etTemplateName).setText("Winter check")
        fields(dialog, "Antifreeze", "Winter tyres")
        dialog.findViewById<View>(R.id.fabSave).performClick()
        // The takeIf skips the previous toast text, so the wait ends only on the next validation
        // message, for the missing type.
        assertEquals("Choose the type.", waitFor { ShadowToast.getTextOfLatestToast().takeIf { it != "Name must be set" } })
        dialog.findViewById<View>(R.id.cvBtnType).performClick()
        // Type option 0 shows as "Default" and is stored as type 0.
        pickInDialog(0)
        assertEquals("Default", dialog.text(R.id.tvTypeValue))
        dialog.findViewById<View>(R.id.fabSave).performClick()
        waitFor { ShadowToast.showedToast("Added").takeIf { it } }
        closed()

        // The new template is listed first and is stored third, with the two added activities in
        // order.
        assertEquals("Winter check", rows(3)[0].text(R.id.tvTemplateName))
        assertEquals(0, template(2)["type"].asInt)
        assertEquals(listOf("Antifreeze", "Winter tyres"), activities(2))
    }

    @Test
    fun editsATemplatesRowsWithoutCopyingThem() {
        rows(2)[0].findViewById<View>(R.id.fabEdit).performClick()
        val dialog = activity.sheet("row")
        assertEquals("Before a trip", dialog.findViewById<EditText>(R.id.etTemplateName).text.toString())
        assertEquals("Pre-trip", dialog.text(R.id.tvTypeValue))
        // The three stored activities come first, followed by the added "Wipers".
        val fields = fields(dialog, "Wipers")
        assertEquals(listOf("Lights", "Tyre pressure", "Brakes", "Wipers"), fields.map { it.text.toString() })
        fields[1].setText("Tyre pressure 2.5 bar")
        dialog.findViewById<View>(R.id.fabSave).performClick()
        closed()

        // Waits until the store holds four activities, i.e. until the update has been applied.
        waitFor { activities(1).takeIf { it.size == 4 } }
        assertEquals(listOf("Lights", "Tyre pressure 2.5 bar", "Brakes", "Wipers"), activities(1))
        // The first three rows keep their ids 3, 4 and 5 after the edit, so existing rows were
        // updated in place rather than replaced with new ones.
        assertEquals(listOf(3, 4, 5), template(1)["rows"].asJsonArray.take(3).map { it.asJsonObject["id"].asInt })

        rows(2)[0].findViewById<View>(R.id.fabEdit).performClick()
        // Exiting the edit dialog closes it without saving anything.
        activity.sheet("row").findViewById<View>(R.id.fabExit).performClick()
        closed()
    }

    @Test
    fun aNewTemplateIsSavedAfterTheScreenIsRecreated() {
        rows(2)
        activity.findViewById<View>(R.id.fabAdd).performClick()
        activity.sheet("row").findViewById<EditText>(R.id.etTemplateName).setText("Winter check")
        // recreate() returns the controller, whose get() is the rebuilt activity; the "row" dialog
        // is restored there with the typed name, so saving needs only the type.
        val dialog = controller.recreate().get().sheet("row")
        dialog.findViewById<View>(R.id.cvBtnType).performClick()
        pickInDialog(0)
        dialog.findViewById<View>(R.id.fabSave).performClick()
        waitFor { ShadowToast.showedToast("Added").takeIf { it } }
        // The template saved after recreation has the name typed before it and type 0.
        assertEquals(listOf("Winter check", 0), listOf(template(2)["name"].asString, template(2)["type"].asInt))
    }
}
