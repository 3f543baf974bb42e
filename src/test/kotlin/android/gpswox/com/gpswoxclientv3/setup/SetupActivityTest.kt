/*
 * Tests the setup screen: general settings (units, week start, time zone, daylight saving,
 * language), the objects tab's paged lists and the SMS tab's gateway. The activity is built at
 * construction, after sign-in, and loads its settings from the server; choose() waits until a card
 * has a click listener before using it. Save results are read from the store's "setup" object:
 * "item" for general settings and "dst" for daylight saving. Bottom tabs are switched with tab(),
 * which idles the main looper.
 */
package android.gpswox.com.gpswoxclientv3.setup

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.all
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.SetupActivity
import android.gpswox.com.gpswoxclientv3.pickInDialog
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.alexandroid.shpref.ShPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val server = TestServer.signIn()
    /**
     * Built after the sign-in above, since property initialisers run in declaration order.
     */
    private val activity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
    /**
     * The settings object as last saved to the server.
     */
    private fun saved() = server.store.getAsJsonObject("setup").getAsJsonObject("item")

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun choose(card: Int, index: Int) {
        // The cards are only clickable once the activity has filled them in, so the wait stops a
        // click from landing on a card that is not ready.
        waitFor { activity.findViewById<View>(card).takeIf { it.hasOnClickListeners() } }.performClick()
        pickInDialog(index)
    }
    /**
     * Looks the dialog up by tag in the activity's own fragment manager, waiting for it to have a
     * view.
     */
    private fun dialog(tag: String): View = waitFor { (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.view }
    private fun tab(item: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bnSetup).selectedItemId = item
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun changesUnitsWeekAndTimeZoneAndSavesThem() {
        // The loaded time zone is shown by name; waiting for it makes sure the server settings
        // arrived before any choice.
        waitFor { activity.findViewById<TextView>(R.id.tvTimezoneValue).text.takeIf { it == "UTC+2 Vilnius" } }
        assertEquals("Kilometres", text(R.id.tvUnitsOfDistanceValue))
        // Picking Miles also writes "mph" as the speed unit to preferences.
        choose(R.id.cvBtnUnitsOfDistance, 1)
        assertEquals("Miles", text(R.id.tvUnitsOfDistanceValue))
        assertEquals("mph", ShPref.getString("speed_unit_selected", ""))
        choose(R.id.cvBtnUnitsOfCapacity, 1)
        choose(R.id.cvBtnUnitsOfAltitude, 1)
        choose(R.id.cvBtnWeekdaysStartDay, 1)
        // Time zone option 2 is shown as New York and saved as timezone_id 3.
        choose(R.id.cvBtnTimezone, 2)
        assertEquals("UTC-5 New York", text(R.id.tvTimezoneValue))

        activity.findViewById<View>(R.id.fabSave).performClick()
        assertEquals("Saved", waitFor { ShadowToast.getTextOfLatestToast() })
        // Compared as exact JSON text, so the saved fields and their order must match: id 3, week
        // start 7 from weekday option 1, mi, gl and ft from option 1 of each unit picker, plus the
        // untouched dst_type "none" and request_method "server".
        assertEquals(
            """{"timezone_id":3,"week_start_day":7,"unit_of_distance":"mi","unit_of_capacity":"gl","unit_of_altitude":"ft","dst_type":"none","request_method":"server"}""",
            saved().toString()
        )
    }

    @Test
    fun daylightSavingNeedsBothExactDatesAndFollowsAChosenCountry() {
        waitFor { activity.findViewById<View>(R.id.cvBtnDaylightSavingTime).takeIf { it.hasOnClickListeners() } }.performClick()
        var dst = dialog("dstDialog")
        // Exact mode with only the start date filled in is refused with a toast.
        dst.findViewById<View>(R.id.rbExact).performClick()
        dst.findViewById<EditText>(R.id.etDateFrom).setText("03-29 03:00")
        dst.findViewById<View>(R.id.fabDstSave).performClick()
        assertEquals("Not all fields are entered", ShadowToast.getTextOfLatestToast())

        dst.findViewById<View>(R.id.rbAutomatic).performClick()
        // In automatic mode a country is chosen by its radio button text.
        dst.all(RadioButton::class.java).first { it.text == "United States" }.performClick()
        dst.findViewById<View>(R.id.fabDstSave).performClick()
        // Idling lets the dialog finish saving and dismissing before the main save.
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<View>(R.id.fabSave).performClick()
        waitFor { ShadowToast.getTextOfLatestToast().takeIf { it == "Saved" } }
        val userDst = server.store.getAsJsonObject("setup").getAsJsonObject("dst").getAsJsonObject("userDst")
        assertEquals("automatic", userDst["type"].asString)
        // United States is stored as countryId 2 under the automatic type.
        assertEquals(2, userDst["countryId"].asInt)
    }

    @Test
    fun choosingALanguageStoresItsName() {
        waitFor { activity.findViewById<View>(R.id.cvBtnLanguage) }.performClick()
        // The language list is the single ListView in the latest plain dialog.
        val languages = ShadowDialog.getLatestDialog().window!!.decorView.all(ListView::class.java).single()
        // Entries are matched by text containing "German," since the adapter items' full strings
        // are not fixed here.
        val german = (0 until languages.adapter.count).first { languages.adapter.getItem(it).toString().contains("German,") }
        languages.performItemClick(null, german, german.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        // The language name is stored in preferences and the app's default locale becomes German.
        assertEquals("German", ShPref.getString("language_key_pref", ""))
        assertEquals("de", java.util.Locale.getDefault().language)
    }

    @Test
    fun listsGroupsPagedDriversAndTemplates() {
        // The objects tab is page 1 of the setup pager.
        tab(R.id.objects)
        assertEquals(1, activity.findViewById<ViewPager>(R.id.vpSetup).currentItem)
        activity.findViewById<View>(R.id.cvBtnObjectsGroups).performClick()
        // The titles are the TextViews of the detail dialog's list, read once exactly count are
        // laid out.
        fun titles(count: Int) = waitFor { dialog("detailedScreen").findViewById<RecyclerView>(R.id.rcDialogRc).takeIf { it.childCount == count } }
            .let { list -> (0 until count).map { (list.getChildAt(it) as TextView).text.toString() } }
        assertEquals(listOf("Ungrouped", "Cars"), titles(2))
        (activity.supportFragmentManager.findFragmentByTag("detailedScreen") as DialogFragment).dismiss()

        activity.findViewById<View>(R.id.cvBtnDrivers).performClick()
        // Drivers come in pages: ten are shown before scrolling.
        titles(10)
        val scroll = dialog("detailedScreen").findViewById<NestedScrollView>(R.id.nsvDialogRoot)
        // Scrolls the dialog to the bottom of its content.
        scroll.scrollTo(0, scroll.getChildAt(0).bottom - scroll.height)
        // Fires the view tree observer's scroll-changed dispatch so listeners registered there see
        // the scroll and load the next page.
        ReflectionHelpers.callInstanceMethod<Unit>(scroll.viewTreeObserver, "dispatchOnScrollChanged")
        // The second page brings the total to twelve drivers.
        assertEquals("Lena", titles(12).last())
        (activity.supportFragmentManager.findFragmentByTag("detailedScreen") as DialogFragment).dismiss()

        tab(R.id.sms)
        activity.findViewById<View>(R.id.cvBtnGPRS).performClick()
        // The GPRS card on the SMS tab lists the two GPRS command templates.
        assertEquals(listOf("Reboot over GPRS", "Ask position"), titles(2))
    }

    @Test
    fun theSmsGatewayTakesAMethodAndItsAddress() {
        tab(R.id.sms)
        activity.findViewById<View>(R.id.cvBtnSmsGateway).performClick()
        val gateway = dialog("smsGateway")
        val methods = gateway.all(RadioButton::class.java)
        // The gateway opens with the request method Server selected, matching the saved "server".
        assertTrue(methods.first { it.text == "Server" }.isChecked)
        methods.first { it.text == "GET" }.performClick()
        gateway.findViewById<EditText>(R.id.etSmsGatewayUrl).setText("http://sms.test/send")
        // Saving the gateway dialog keeps the method and address on the screen; they reach the
        // server only with the main save below.
        gateway.findViewById<View>(R.id.fabSmsGatewaySave).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<View>(R.id.fabSave).performClick()
        waitFor { ShadowToast.getTextOfLatestToast().takeIf { it == "Saved" } }
        // The method is stored in lower case, GET becoming "get", alongside the typed gateway
        // address.
        assertEquals("get", saved()["request_method"].asString)
        assertEquals("http://sms.test/send", saved()["sms_gateway_url"].asString)
    }
}
