/*
 * Drives the service add/edit screen under Robolectric against a freshly signed-in test server. It
 * checks the form's input, its validation, its permission-dependent tabs and its checklist tab.
 * Each test opens the activity through open() the way the services list would: with a device id,
 * and optionally with one stored service serialised as JSON. tab() switches the bottom navigation
 * and idles the main looper, so the chosen fragment exists before its views are read. Results are
 * checked both on screen and in the server's "services" and "serviceChecklists" collections; the
 * assertions take the store to start with three services.
 */
package android.gpswox.com.gpswoxclientv3.services

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit.ServiceAddEditActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.checklistTemplates.ServicesChecklistTemplatesActivity
import android.gpswox.com.gpswoxclientv3.models.login.ChecklistTemplate
import android.gpswox.com.gpswoxclientv3.pickInDialog
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import net.alexandroid.shpref.ShPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServiceAddEditActivityTest {
    /**
     * JUnit builds a new instance for every test method, so each test signs in again and sees the
     * store as it started.
     */
    private val server = TestServer.signIn()

    /** Opens the form as the services list does: for device [deviceId], with the service [serviceIndex] of the store to edit. */
    private fun open(serviceIndex: Int? = null, deviceId: Int = 1): ServiceAddEditActivity {
        // The device id extra is always set and defaults to device 1; the activity reads it under
        // "device_id_key".
        val intent = Intent(RuntimeEnvironment.getApplication(), ServiceAddEditActivity::class.java).putExtra("device_id_key", deviceId)
        // The service extra is added only when an index is given, so open() with no index puts the
        // form in add mode; the extra is the stored item's own JSON, so the form gets exactly the
        // fields the server holds.
        serviceIndex?.let { intent.putExtra("service_data", server.items("services")[it].toString()) }
        // setup() takes the activity through create, start and resume and makes it visible before
        // the views are queried.
        return Robolectric.buildActivity(ServiceAddEditActivity::class.java, intent).setup().get()
    }

    private fun ServiceAddEditActivity.tab(id: Int) {
        // Setting selectedItemId makes the bottom navigation switch destinations; the idle then
        // runs the queued fragment work on the main looper.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Wrapped in waitFor because the field belongs to whichever fragment is showing and may not be
     * inflated yet.
     */
    private fun ServiceAddEditActivity.text(id: Int) = waitFor { findViewById<TextView>(id) }.text.toString()
    private fun ServiceAddEditActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Waits for exactly count children, not at least count, so a check after an add or delete
     * never reads the list as it was before the change; the children are then returned in layout
     * order.
     */
    private fun ServiceAddEditActivity.checklists(count: Int) = waitFor { findViewById<RecyclerView>(R.id.rvChecklist)?.takeIf { it.childCount == count } }
        .let { list -> (0 until count).map { list.getChildAt(it) } }

    private fun ServiceAddEditActivity.addFromTemplate(index: Int) {
        // The add button is waited for until it is VISIBLE before the click; the template picker
        // then takes the option at index.
        waitFor { findViewById<View>(R.id.fabAdd).takeIf { it.visibility == View.VISIBLE } }.performClick()
        pickInDialog(index)
    }

    /**
     * Keeps only the checklists whose service_id matches, across every service in the store.
     */
    private fun checklistsOf(serviceId: Int) = server.items("serviceChecklists").map { it.asJsonObject }.filter { it["service_id"].asInt == serviceId }

    @Test
    fun keepsTheInputAcrossTabsAndLeavesWithoutSaving() {
        // Opened with no service index, so this is a new service for device 1.
        val form = open()
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.bottomNavigation).visibility)
        // The current odometer value is filled in once the form has loaded its data, so the typing
        // below comes after that load.
        waitFor { form.findViewById<TextView>(R.id.tvCurrentOdometerValue).text.takeIf { it.isNotEmpty() } }
        form.type(R.id.etServiceName, "Wheels")
        form.type(R.id.etEmail, "fleet@tracker.test")
        // Expiration-by picker; option 2 is the one read back as "Odometer" further down.
        form.findViewById<View>(R.id.cvBtnExpirationBy).performClick()
        pickInDialog(2)
        form.type(R.id.etLastService, "100")

        form.tab(R.id.addEditServiceChecklistFragment)
        // A service that has not been saved has no checklists, so the checklist tab shows its
        // empty-state view.
        assertEquals(View.VISIBLE, waitFor { form.findViewById<View>(R.id.tvNoData) }.visibility)
        form.tab(R.id.addEditServiceFragment)
        // Coming back from the checklist tab, the fields still hold what was typed before the
        // switch.
        assertEquals("Wheels", form.text(R.id.etServiceName))
        assertEquals("Odometer", form.text(R.id.tvUnitsOfExpirationByValue))
        assertEquals("100", form.text(R.id.etLastService))

        // Leaving with back finishes the screen; the unchanged count of three shows nothing was
        // posted.
        form.onBackPressed()
        assertTrue(form.isFinishing)
        assertEquals(3, server.items("services").size())
    }

    @Test
    fun theFormChecksItsRulesAndTheTabsFollowThePermission() {
        // Stored under "key_checklist_template" before the activity is built, so the form reads a
        // template permission with view = false; with that, the bottom navigation is hidden and
        // the checklist tab cannot be reached.
        ShPref.put("key_checklist_template", Gson().toJson(ChecklistTemplate(view = false)))
        val form = open()
        assertEquals(View.GONE, form.findViewById<View>(R.id.bottomNavigation).visibility)
        waitFor { form.findViewById<TextView>(R.id.tvCurrentOdometerValue).text.takeIf { it.isNotEmpty() } }
        form.type(R.id.etServiceName, "Wheels")
        form.type(R.id.etEmail, "fleet@tracker.test")
        // Saving with name and e-mail but no interval is refused with a toast.
        form.findViewById<View>(R.id.fabSave).performClick()
        assertEquals("Set the interval", waitFor { ShadowToast.getTextOfLatestToast() })
        // A warning of 20 against an interval of 10 is refused: the warning value may not exceed
        // the interval.
        form.type(R.id.etInterval, "10")
        form.type(R.id.etWhenLeftTriggerEvent, "20")
        form.findViewById<View>(R.id.fabSave).performClick()
        assertEquals("The warning must come within the interval", waitFor { ShadowToast.getTextOfLatestToast() })
        // Neither refused save reached the server.
        assertEquals(3, server.items("services").size())
    }

    @Test
    fun anEngineHoursServiceEditedOnlyInItsIntervalKeepsItsUnit() {
        // Service index 2 belongs to device 2, so the device id is passed to match it.
        val form = open(2, deviceId = 2)
        waitFor { form.findViewById<TextView>(R.id.tvCurrentOdometerValue).text.takeIf { it.isNotEmpty() } }
        // Tyres has no e-mail yet, which the form asks for.
        form.type(R.id.etEmail, "fleet@tracker.test")
        // Only the interval changes; the expiration-by unit is never touched on the form.
        form.type(R.id.etInterval, "600")
        form.findViewById<View>(R.id.fabSave).performClick()
        // The form finishes only after the save has gone through, so waiting for isFinishing also
        // waits for the update.
        waitFor { form.isFinishing.takeIf { it } }
        val tyres = server.items("services")[2].asJsonObject
        // The stored unit is still engine_hours after the save, next to the new interval of 600.
        assertEquals(listOf("engine_hours", "600"), listOf(tyres["expiration_by"].asString, tyres["interval"].asString))
    }

    @Test
    fun addsAChecklistFromATemplateAndDeletesOne() {
        // Service 0 is the service with id 1, which already has one checklist.
        val form = open(0)
        form.tab(R.id.addEditServiceChecklistFragment)
        val first = form.checklists(1)[0]
        assertEquals("Oil change", first.findViewById<TextView>(R.id.tvServiceName).text.toString())
        // The checklist card shows the template type in its tvExpirationDate view, here "Service".
        assertEquals("Service", first.findViewById<TextView>(R.id.tvExpirationDate).text.toString())
        // The save button belongs to the form tab and is hidden while the checklist tab is shown.
        assertEquals(View.GONE, form.findViewById<View>(R.id.fabSave).visibility)

        // Template option 1 gives a "Pre-trip" checklist, stored under service 1 with the
        // template's name and its three activities in order.
        form.addFromTemplate(1)
        val rows = form.checklists(2)
        assertEquals("Pre-trip", rows[1].findViewById<TextView>(R.id.tvExpirationDate).text.toString())
        val added = checklistsOf(1)[1]
        assertEquals("Before a trip", added["name"].asString)
        assertEquals(listOf("Lights", "Tyre pressure", "Brakes"), added["rows"].asJsonArray.map { it.asJsonObject["activity"].asString })

        // Deleting the first card removes "Oil change" both from the list and from the server,
        // leaving only the template copy.
        rows[0].findViewById<View>(R.id.fabDelete).performClick()
        assertEquals("Before a trip", form.checklists(1)[0].findViewById<TextView>(R.id.tvServiceName).text.toString())
        assertEquals(listOf("Before a trip"), checklistsOf(1).map { it["name"].asString })

        form.findViewById<View>(R.id.fabTemplate).performClick()
        // The template button opens the templates screen; nextStartedActivity shows which activity
        // was launched.
        assertEquals(ServicesChecklistTemplatesActivity::class.java.name, shadowOf(form).nextStartedActivity.component!!.className)
    }

    @Test
    fun onlyTheCompletedChecklistIsGreen() {
        // Uses service 2 on device 2, whose one existing checklist is completed.
        val form = open(2, deviceId = 2)
        form.tab(R.id.addEditServiceChecklistFragment)
        // Each list is shown anew, in cards that showed another checklist: only the completed one is green.
        listOf(0, 0, 1).forEachIndexed { index, template ->
            form.checklists(index + 1)
            // Template options 0, 0 and 1 add two "Oil change" lists and one "Before a trip";
            // waiting for index + 1 cards first makes each add start after the previous list has
            // been shown.
            form.addFromTemplate(template)
        }
        // getColor resolves the resource to the packed colour that the card background is compared
        // against.
        val green = form.getColor(R.color.material_green400)
        assertEquals(listOf("Oil change" to false, "Oil change" to false, "Before a trip" to true, "Before a trip" to false), form.checklists(4).map {
            // Each card becomes its name paired with whether its background is the green colour,
            // so of the two "Before a trip" cards only the completed one may be green.
            it.findViewById<TextView>(R.id.tvServiceName).text.toString() to (it.findViewById<CardView>(R.id.cvContainer).cardBackgroundColor.defaultColor == green)
        })
    }

    @Test
    fun aTemplateOnANewServiceMakesTheServiceAndLeavingDeletesIt() {
        // A new, unsaved service: adding a template has no service to attach to yet.
        val form = open()
        form.tab(R.id.addEditServiceChecklistFragment)
        form.addFromTemplate(0)
        assertEquals("Oil change", form.checklists(1)[0].findViewById<TextView>(R.id.tvServiceName).text.toString())
        // The template add posts a fourth service for device 1 and gives it the one checklist.
        val made = server.items("services")[3].asJsonObject
        assertEquals(1, made["device_id"].asInt)
        assertEquals(1, checklistsOf(made["id"].asInt).size)

        // Exiting removes the service made for the template along with its checklist, so the store
        // is back to three services and that service id has no checklists.
        form.findViewById<View>(R.id.fabExit).performClick()
        waitFor { form.isFinishing.takeIf { it } }
        assertEquals(3, server.items("services").size())
        assertEquals(0, checklistsOf(made["id"].asInt).size)
    }
}
