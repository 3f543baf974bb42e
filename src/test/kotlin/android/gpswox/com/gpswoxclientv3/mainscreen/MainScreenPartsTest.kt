package android.gpswox.com.gpswoxclientv3.mainscreen

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceEvents.DeviceEventsFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.DeviceInfoFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.views.DeviceMoreFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.views.DevicesFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.views.DevicesGroupsFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.ui.NotificationsFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.ToolsActivity
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.devices.Sensor
import android.gpswox.com.gpswoxclientv3.all
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import net.alexandroid.shpref.ShPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Owed after the merge: the 8B screens hosted as the main screen hosts them, against the real shared view model. */
@RunWith(RobolectricTestRunner::class)
class MainScreenPartsTest {
    private val server = TestServer.signIn()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val shared = ViewModelProviders.of(activity).get(MainFragmentsSharedViewModel::class.java)
    private fun groups() = server.items("deviceGroups").map { Gson().fromJson(it, DevicesCallResult::class.java) }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun host(f: Fragment): View {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow(); idle()
        return f.requireView()
    }
    private fun View.texts() = all(TextView::class.java).map { it.text.toString() }
    private fun RecyclerView.measure() { measure(0, 0); layout(0, 0, 1000, 3000) }

    @Test
    fun devicesTab() {
        val v = host(DevicesFragment.newInstance())
        shared.setSelectedGroup(groups()[0]); idle()
        val rc = v.findViewById<RecyclerView>(R.id.rcDevicesSelect); rc.measure()
        assertEquals(2, rc.adapter!!.itemCount)
        v.findViewById<EditText>(R.id.etSearchDevice).setText("van")
        waitFor { rc.adapter!!.itemCount.takeIf { it == 1 } }
        v.findViewById<EditText>(R.id.etSearchDevice).setText("")
        waitFor { rc.adapter!!.itemCount.takeIf { it == 2 } }
        rc.measure()
        rc.getChildAt(0).performClick()
        assertEquals(1, shared.observeSelectedDevice().value!!.id); assertEquals(true, shared.observeDrawersStatus().value)
        rc.getChildAt(0).findViewById<View>(R.id.rbDeviceSelect).performClick()
        assertEquals(1, waitFor { shared.deviceActive.value }.id)
        assertEquals(0, server.items("deviceGroups")[0].asJsonObject.getAsJsonArray("items")[0].asJsonObject["device_data"].asJsonObject["active"].asInt)
        rc.getChildAt(0).findViewById<View>(R.id.ivDeviceMore).performClick(); idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("test") as DeviceMoreFragment
        assertEquals("Truck 1", sheet.requireView().findViewById<TextView>(R.id.tvDeviceTitle).text)
        sheet.requireView().findViewById<View>(R.id.tvEdit).performClick()
        val edit = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals("1", edit.getStringExtra("edit_device_extra"))
        sheet.requireView().findViewById<View>(R.id.tvWeekHistory).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("data")!!.contains("\"device_id\":1"))
        sheet.requireView().findViewById<View>(R.id.tvSendCommand).performClick()
        assertEquals(1, shadowOf(activity).nextStartedActivity.getIntExtra("device_id_incoming", 0))
    }

    @Test
    fun aGroupOfMoreThan151DevicesShowsItsFirst100() {
        val v = host(DevicesFragment.newInstance())
        val g = DevicesCallResult().apply { items = (1..160).map { i -> groups()[0].items[0].also { } }.mapIndexed { i, d -> Gson().fromJson(Gson().toJson(d), d.javaClass).apply { id = i + 1 } } }
        shared.setSelectedGroup(g)
        val rc = v.findViewById<RecyclerView>(R.id.rcDevicesSelect)
        waitFor { rc.adapter!!.itemCount.takeIf { it == 100 } }
    }

    @Test
    fun groupsTab() {
        val v = host(DevicesGroupsFragment.newInstance())
        shared.devicesCallResult.value = groups(); idle()
        val rc = v.findViewById<RecyclerView>(R.id.rcGroupSelect)
        waitFor { rc.adapter!!.itemCount.takeIf { it == 2 } }; rc.measure()
        assertEquals(listOf("Ungrouped", "Devices : 2", "Cars", "Devices : 2"), rc.texts())
        v.findViewById<EditText>(R.id.etSearchGroup).setText("car")
        waitFor { rc.adapter!!.itemCount.takeIf { it == 1 } }; rc.measure()
        rc.getChildAt(0).performClick()
        assertEquals("Cars", shared.selectedGroup.value!!.title); assertEquals(true, shared.shouldNavigateToDevices.value)
        rc.getChildAt(0).findViewById<View>(R.id.ivGroupItemMore).performClick()
        val dialog = waitFor { activity.supportFragmentManager.findFragmentByTag("save_edit_devices_groups")?.view }
        val list = dialog.findViewById<RecyclerView>(R.id.rcGroupDevices); list.measure()
        assertEquals(listOf("Truck 1", "Van 2", "Car 3", "Car 4").take(list.childCount), list.texts())
        dialog.findViewById<EditText>(R.id.etGroupTitle).setText("")
        dialog.findViewById<View>(R.id.fabSaveGroup).performClick()
        assertEquals("The title field is required.", waitFor { ShadowToast.getTextOfLatestToast() })
        dialog.findViewById<EditText>(R.id.etGroupTitle).setText("Lorries")
        list.getChildAt(0).performClick()
        dialog.findViewById<View>(R.id.fabSaveGroup).performClick()
        waitFor { (activity.supportFragmentManager.findFragmentByTag("save_edit_devices_groups") == null).takeIf { it } }
        val cars = server.items("deviceGroups")[1].asJsonObject
        assertEquals("Lorries", cars["title"].asString)
    }

    @Test
    fun infoAndEvents() {
        ShPref.put("key_checklist_qr_code", "{\"view\":true}")
        val v = host(DeviceInfoFragment.newInstance())
        val dev = groups()[0].items[1].apply { sensors = arrayListOf(Sensor(1, "Battery", "80 %", "battery")); time = "now" }
        shared.setSelectedDevice(dev); shared.address.value = "1 Main Street"; shared.stopDuration.value = "5 min"; idle()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.cvDeviceQrCodeContainer).visibility)
        v.findViewById<View>(R.id.btnNewService).performClick()
        assertEquals(2, shadowOf(activity).nextStartedActivity.getIntExtra("device_id_", 0))
        v.findViewById<View>(R.id.llDeviceAddressContainer).performClick()
        assertEquals("geo", shadowOf(activity).nextStartedActivity.data!!.scheme)
        val e = host(DeviceEventsFragment.newInstance())
        shared.setSelectedDevice(dev)
        val rc = e.findViewById<RecyclerView>(R.id.rcDeviceEvents)
        waitFor { rc.adapter!!.itemCount.takeIf { it == 5 } }
        assertEquals("Van 2 Events", e.findViewById<TextView>(R.id.tvDeviceNameEvents).text)
        e.findViewById<View>(R.id.fabMoreEvents).performClick()
        assertEquals(ToolsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun notifications() {
        val v = host(NotificationsFragment.newInstance())
        val rc = v.findViewById<RecyclerView>(R.id.rcNotifications)
        waitFor { rc.adapter!!.itemCount.takeIf { it == 10 } }
        rc.measure(); rc.getChildAt(0).performClick()
        assertEquals("2026-12-15 13:15:00", shared.selectedEvent.value!!.time)
    }
}
