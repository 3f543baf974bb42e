/*
 * Tests the add and edit device form against a signed-in test server. The devices are also stored
 * in Room and the user's permissions in ShPref, because the form reads both. The top-level helpers
 * below are shared with the icon picker tests. A test opens the form with openForm, which waits
 * until it can be saved, fills it through type and tab, and then calls save or saveAndFinish. It
 * reads the saved device back from the server's "deviceGroups" through device, group and data. The
 * app database is closed after each test.
 */
package android.gpswox.com.gpswoxclientv3.devices

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.all
import android.gpswox.com.gpswoxclientv3.history.closeAppDatabase
import android.gpswox.com.gpswoxclientv3.history.storeDevices
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditObjectActivity
import android.gpswox.com.gpswoxclientv3.waitFor
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.pes.androidmaterialcolorpickerdialog.ColorPicker
import net.alexandroid.shpref.ShPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class AddEditObjectActivityTest {
    /**
     * Built once for each test instance, so Room and the preferences hold the seeded data before
     * any form opens.
     */
    private val server = signInWithDevices()

    @After
    fun closeDatabase() = closeAppDatabase()

    @Test
    fun addsADevice() {
        val form = openForm()
        form.type(R.id.etObjectName, "Bus 5")
        // With no IMEI, the server's validation message appears as a toast and the form stays
        // open.
        form.save()
        assertEquals("The imei field is required.", waitFor { ShadowToast.getTextOfLatestToast() })
        assertFalse(form.isFinishing)

        form.type(R.id.etObjectImei, "860000000000005")
        form.findViewById<View>(R.id.cbHasExpiration).performClick()
        form.findViewById<View>(R.id.ivDatePicker).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // The month passed to DatePickerDialog.updateDate counts from zero, so 2 means March.
            // The field then reads "2027-3-5", without zero padding.
            updateDate(2027, 2, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Idling lets the date listener write the chosen date into the field before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2027-3-5", form.text(R.id.etObjectExpirationDate))
        form.saveAndFinish()

        val bus = device(server, "Bus 5")
        // The new device takes id 5, after the four seeded devices that the edit test counts.
        assertEquals(5, bus["id"].asInt)
        assertEquals("860000000000005", bus.data("imei"))
        assertEquals("2027-3-5", bus.data("expiration_date"))
        // The tail tab was never opened: the device keeps no tail colour.
        assertTrue(bus["device_data"].asJsonObject["tail_color"].isJsonNull)
        // A device added without a group lands in group 0, after its two existing devices.
        assertEquals(listOf("Truck 1", "Van 2", "Bus 5"), group(server, 0).map { it["name"].asString })
    }

    @Test
    fun editsAStoredDeviceOpenedWithItsId() {
        val form = openForm("1")
        // Waits for the stored device to be loaded into the form; the other fields are filled by
        // then.
        waitFor { form.text(R.id.etObjectName).takeIf { it == "Truck 1" } }
        assertEquals("860000000000001", form.text(R.id.etObjectImei))
        assertTrue(form.findViewById<CheckBox>(R.id.cbHasExpiration).isChecked)
        // The stored date is shown as kept, zero-padded, unlike a date picked in the form.
        assertEquals("2027-01-31", form.text(R.id.etObjectExpirationDate))

        form.type(R.id.etObjectName, "Truck 1A")
        form.type(R.id.etObjectImei, "860000000000003")
        form.save()
        // The server refuses this IMEI, and the form stays open for another attempt with a
        // different one.
        assertEquals("The IMEI is already taken.", waitFor { ShadowToast.getTextOfLatestToast() })
        form.type(R.id.etObjectImei, "860000000000011")
        form.saveAndFinish()

        val truck = device(server, "Truck 1A")
        assertEquals(1, truck["id"].asInt)
        assertEquals("860000000000011", truck.data("imei"))
        // The fields the form does not show keep what the device had.
        assertEquals("10", truck.data("min_fuel_fillings"))
        assertEquals("8", truck.data("min_fuel_thefts"))
        assertEquals("TRK 001", truck.data("plate_number"))
        assertEquals("#1565c0", truck.data("tail_color"))
        assertEquals("green", truck["icon_colors"].asJsonObject["moving"].asString)
        // Editing does not add a device: the groups still hold four in all.
        assertEquals(4, server.items("deviceGroups").sumOf { it.asJsonObject.getAsJsonArray("items").size() })
    }

    @Test
    fun fieldsFollowThePermissionsAndMissingValuesStayEmpty() {
        // Turns off the devices edit right and the IMEI view right before the form opens, since
        // the form reads the stored permissions when it starts.
        storePermissions(server) {
            getAsJsonObject("devices").addProperty("edit", false)
            getAsJsonObject("deviceimei").addProperty("view", false)
        }
        val form = openForm("2")
        waitFor { form.text(R.id.etObjectName).takeIf { it == "Van 2" } }
        assertFalse(form.findViewById<View>(R.id.etObjectName).isEnabled)
        // The IMEI's edit right shows its field and lets it be typed in.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.tiObjectImei).visibility)
        assertTrue(form.findViewById<View>(R.id.etObjectImei).isEnabled)
        assertFalse(form.findViewById<View>(R.id.cbHasExpiration).isEnabled)
        // Van 2 has neither an IMEI nor an expiration date.
        assertEquals("", form.text(R.id.etObjectImei))
        assertFalse(form.findViewById<CheckBox>(R.id.cbHasExpiration).isChecked)
        assertEquals(View.GONE, form.findViewById<View>(R.id.llDateExpiration).visibility)

        form.type(R.id.etObjectImei, "860000000000002")
        form.saveAndFinish()
        val van = device(server, "Van 2")
        assertEquals("860000000000002", van.data("imei"))
        // A missing expiration date is saved as an empty string, not as null.
        assertEquals("", van.data("expiration_date"))
    }

    @Test
    fun setsTheTailColourAndLength() {
        val form = openForm()
        form.tab(R.id.deviceTailInfoFragment)
        val button = form.findViewById<Button>(R.id.btnTailColor)
        // The default colour is shown with its alpha byte, ff, in front of 1565c0.
        assertEquals("Tail colour #ff1565c0", button.text.toString())

        button.performClick()
        val picker = (ShadowDialog.getLatestDialog() as ColorPicker).window!!.decorView
        // The sliders are set in view order to 0x33, 0x66 and 0x99, which gives ff336699. zip
        // stops after three, so any further slider is left as it is.
        picker.all(SeekBar::class.java).zip(listOf(0x33, 0x66, 0x99)).forEach { (slider, value) -> slider.progress = value }
        // single() fails unless the picker has exactly one button.
        picker.all(Button::class.java).single().performClick()
        assertEquals("Tail colour ff336699", button.text.toString())
        assertEquals(0xff336699.toInt(), (form.findViewById<View>(R.id.colorShowContainer).background as ColorDrawable).color)
        // "12.7" is saved as 12, and the later "12." leaves that value unchanged.
        form.type(R.id.etTailLength, "12.7")
        // Not a number yet: the length stays 12.
        form.type(R.id.etTailLength, "12.")

        form.tab(R.id.deviceMainInfoFragment)
        form.type(R.id.etObjectName, "Bus 6")
        form.type(R.id.etObjectImei, "860000000000006")
        form.saveAndFinish()
        val bus = device(server, "Bus 6")
        assertEquals("#ff336699", bus.data("tail_color"))
        assertEquals("12", bus.data("tail_length"))
    }

    @Test
    fun theDefaultTailColourIsSavedAsAColour() {
        val form = openForm()
        form.tab(R.id.deviceTailInfoFragment)
        // Visiting the tail tab once is enough for the default colour to be saved. In addsADevice
        // the tab is never opened and the colour stays null.
        form.tab(R.id.deviceMainInfoFragment)
        form.type(R.id.etObjectName, "Bus 7")
        form.type(R.id.etObjectImei, "860000000000007")
        form.saveAndFinish()
        assertEquals("#ff1565c0", device(server, "Bus 7").data("tail_color"))
    }

    @Test
    fun leavesWithoutSaving() {
        val form = openForm("1")
        waitFor { form.text(R.id.etObjectName).takeIf { it == "Truck 1" } }
        form.type(R.id.etObjectName, "Renamed")
        form.findViewById<View>(R.id.fabExit).performClick()
        // Exit finishes the form straight away; idling then lets any pending work run before the
        // server is checked for an unchanged name.
        assertTrue(form.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Truck 1", device(server, "Truck 1")["name"].asString)
    }
}

/** A fresh server, its devices in Room as the main screen keeps them, and the seed user's permissions as LoginActivity stores them. */
fun signInWithDevices(): StandInServer = TestServer.signIn().also {
    storeDevices(it)
    storePermissions(it)
}

fun storePermissions(server: StandInServer, change: JsonObject.() -> Unit = {}) {
    // Works on a deep copy, so change never alters the server's own user. Each permission group is
    // stored as JSON text under its own key.
    val permissions = server.items("users")[0].asJsonObject["permissions"].asJsonObject.deepCopy().apply(change)
    ShPref.put("key_device_name", permissions["devices"].toString())
    ShPref.put("key_device_imei", permissions["deviceimei"].toString())
    ShPref.put("key_device_expiration_date", permissions["deviceexpirationDate"].toString())
}

/** Opens the form as the devices list does, or with a device's id as its Edit does, once it may be saved. */
fun openForm(deviceId: String? = null): AddEditObjectActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), AddEditObjectActivity::class.java)
    // With no id the extra is left out, and the form opens as a new device.
    deviceId?.let { intent.putExtra("edit_device_extra", it) }
    val form = Robolectric.buildActivity(AddEditObjectActivity::class.java, intent).setup().get()
    // The save button becomes visible only once the form may be saved, so callers can type and
    // save straight away.
    waitFor { form.findViewById<View>(R.id.fabSaveDevice).takeIf { it.visibility == View.VISIBLE } }
    return form
}

/**
 * Sets the text directly, with no key events.
 */
fun AddEditObjectActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun AddEditObjectActivity.text(id: Int) = findViewById<EditText>(id).text.toString()

fun AddEditObjectActivity.tab(id: Int) {
    // Selecting the bottom navigation item switches the tab, and idling lets the fragment change
    // finish.
    findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = id
    shadowOf(Looper.getMainLooper()).idle()
}

fun AddEditObjectActivity.save() = findViewById<View>(R.id.fabSaveDevice).performClick()

fun AddEditObjectActivity.saveAndFinish() {
    save()
    // The form finishes only after a save succeeds, so a refused save leaves this waiting.
    waitFor { isFinishing.takeIf { it } }
}

/**
 * single() throws unless exactly one group has the given id.
 */
fun group(server: StandInServer, id: Int): List<JsonObject> = server.items("deviceGroups").map { it.asJsonObject }
    .single { it["id"].asInt == id }.getAsJsonArray("items").map { it.asJsonObject }

/**
 * Searches every group; single() requires the name to be unique among all devices.
 */
fun device(server: StandInServer, name: String): JsonObject = server.items("deviceGroups")
    .flatMap { it.asJsonObject.getAsJsonArray("items") }.map { it.asJsonObject }.single { it["name"].asString == name }

/**
 * Fails on a JSON null field, which is why the test for a missing tail colour checks isJsonNull
 * instead of calling this.
 */
fun JsonObject.data(field: String): String = getAsJsonObject("device_data")[field].asString
