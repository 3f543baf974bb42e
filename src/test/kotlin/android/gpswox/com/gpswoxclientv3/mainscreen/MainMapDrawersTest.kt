/*
 * Covers the main screen's side drawers, the group and device sheets, the bottom sheet and the
 * map's own controls under Robolectric against a signed-in test server. Each test builds
 * MainMapActivity and waits for its map, and the drawer and pager are looked up again on every
 * use. Helpers open the start drawer on a chosen tab and return that page's view, wait for a
 * RecyclerView to hold a given number of rows and lay it out by hand, and find a row by a text it
 * shows. Effects are checked in the server's JSON, in views, toasts, started intents and ShPref
 * values, with waitFor wherever a result arrives later.
 */
package android.gpswox.com.gpswoxclientv3.mainscreen

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.all
import android.gpswox.com.gpswoxclientv3.history.closeAppDatabase
import android.gpswox.com.gpswoxclientv3.map
import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainMapActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.DeviceServicesActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.ToolsActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.sheet
import android.gpswox.com.gpswoxclientv3.waitFor
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.maps.android.clustering.ClusterManager
import net.alexandroid.shpref.ShPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The drawers, the device sheet, the bottom sheet and the map's own controls, reached from the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainMapDrawersTest {
    private val server = TestServer.signIn()
    private val activity = Robolectric.buildActivity(MainMapActivity::class.java).setup().get()
    private val map: GoogleMap = waitFor { activity.findViewById<MapView>(R.id.mapView) }.map()
    /**
     * These are getters, so each use looks the view up again in the current layout.
     */
    private val drawer: DrawerLayout get() = activity.findViewById(R.id.drawer)
    private val pager: ViewPager get() = activity.findViewById(R.id.vpNavigation)

    @After
    fun tearDown() {
        Glide.tearDown()
        closeAppDatabase()
    }

    /** Nothing draws under Robolectric, so the drawer's slide moves on here, as each frame's draw would move it. */
    private fun isOpen(gravity: Int): Boolean {
        // isOpen runs on every check, so polling it with waitFor keeps the slide moving until the
        // drawer settles.
        drawer.computeScroll()
        return drawer.isDrawerOpen(gravity)
    }

    /**
     * Polls until exactly count markers carry a Device tag.
     */
    private fun deviceMarkers(count: Int) = waitFor { map.markers.filter { it.tag is Device }.takeIf { it.size == count } }

    /** Opens the start drawer on the tab at [page], as its FAB and the tab do, and gives that page. */
    private fun drawerPage(page: Int): View {
        // The FAB opens the start drawer, and the tab is selected only once the drawer is fully
        // open.
        activity.findViewById<View>(R.id.fabNavigationDrawer).performClick()
        waitFor { isOpen(GravityCompat.START).takeIf { it } }
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(page)!!.select()
        // The page's view is null until its fragment has been created, so waitFor polls for it.
        return waitFor { (pager.adapter as FragmentPagerAdapter).getItem(page).view }
    }

    /** Waits for [count] rows and lays them out. */
    private fun RecyclerView.rows(count: Int) = apply {
        waitFor { adapter?.itemCount?.takeIf { it == count } }
        // Nothing lays views out by itself here. Measuring with unspecified sizes and laying out
        // at 1000 by 3000 pixels turns the bound rows into children that row and texts can read.
        measure(0, 0); layout(0, 0, 1000, 3000)
    }

    /**
     * Gathers the text of every TextView found under the view.
     */
    private fun View.texts() = all(TextView::class.java).map { it.text.toString() }
    /**
     * Returns the first child row that has a TextView equal to text, compared exactly. first
     * throws if no row matches.
     */
    private fun RecyclerView.row(text: String) = (0 until childCount).map { getChildAt(it) }.first { text in it.texts() }

    @Test
    fun theGroupsTabOpensAGroupsDevicesWhereOneIsSwitchedOnAndAnotherShown() {
        deviceMarkers(3)
        val groups = drawerPage(1).findViewById<RecyclerView>(R.id.rcGroupSelect).rows(2)
        // Each group row shows its title and then its device count, so two groups give four texts.
        assertEquals(listOf("Ungrouped", "Devices : 2", "Cars", "Devices : 2"), groups.texts())
        // Tapping a group moves the pager to page 2, the device list of that group.
        groups.row("Ungrouped").performClick()
        waitFor { (pager.currentItem == 2).takeIf { it } }
        val page = (pager.adapter as FragmentPagerAdapter).getItem(2).requireView()
        val devices = page.findViewById<RecyclerView>(R.id.rcDevicesSelect).rows(2)
        // Searching "1" leaves one of the group's two devices, and clearing the search brings both
        // back.
        page.findViewById<EditText>(R.id.etSearchDevice).setText("1")
        devices.rows(1)
        page.findViewById<EditText>(R.id.etSearchDevice).setText("")
        devices.rows(2)

        // drawerPage reopens the drawer on the groups tab, and "car" narrows the list to the Cars
        // group.
        drawerPage(1).findViewById<EditText>(R.id.etSearchGroup).setText("car")
        groups.rows(1).row("Cars").performClick()
        waitFor { (pager.currentItem == 2).takeIf { it } }
        waitFor { devices.rows(2).takeIf { "Car 3" in it.texts() } }
        page.findViewById<EditText>(R.id.etSearchDevice).setText("3")
        // Car 3's radio switches the device on. The server's JSON gets active 1, and a fourth
        // device marker appears.
        devices.rows(1).row("Car 3").findViewById<View>(R.id.rbDeviceSelect).performClick()
        waitFor { server.items("deviceGroups")[1].asJsonObject.getAsJsonArray("items")[0].asJsonObject["device_data"].asJsonObject["active"].asInt.takeIf { it == 1 } }
        deviceMarkers(4)

        page.findViewById<EditText>(R.id.etSearchDevice).setText("")
        // Tapping the row itself, not its radio, shows the device: the drawer closes and Car 4 is
        // selected on the map.
        devices.rows(2).row("Car 4").performClick()
        waitFor { isOpen(GravityCompat.START).takeIf { !it } }
        assertTrue(activity.findViewById<TextView>(R.id.tvMarkerName).text.startsWith("Car 4"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_navigation).visibility)
    }

    @Test
    fun aGroupIsRenamedAndGivenADeviceThroughItsDialog() {
        val groups = drawerPage(1).findViewById<RecyclerView>(R.id.rcGroupSelect).rows(2)
        drawerPage(1).findViewById<EditText>(R.id.etSearchGroup).setText("car")
        groups.rows(1)
        drawerPage(1).findViewById<EditText>(R.id.etSearchGroup).setText("")
        // The more icon on the Cars row opens the edit dialog, a fragment tagged
        // save_edit_devices_groups.
        groups.rows(2).row("Cars").findViewById<View>(R.id.ivGroupItemMore).performClick()
        val dialog = activity.sheet("save_edit_devices_groups")
        // The dialog offers four devices to choose from.
        val list = dialog.findViewById<RecyclerView>(R.id.rcGroupDevices).rows(4)
        dialog.findViewById<EditText>(R.id.etGroupTitle).setText("")
        // Saving with an empty title gives this toast and leaves the dialog open.
        dialog.findViewById<View>(R.id.fabSaveGroup).performClick()
        assertEquals("The title field is required.", waitFor { ShadowToast.getTextOfLatestToast() })

        dialog.findViewById<EditText>(R.id.etGroupTitle).setText("Lorries")
        // Tapping Truck 1 adds it. After the save, Cars holds devices 1, 3 and 4 under the title
        // Lorries.
        list.row("Truck 1").performClick()
        dialog.findViewById<View>(R.id.fabSaveGroup).performClick()
        // The dialog's fragment is removed once the save has gone through.
        waitFor { (activity.supportFragmentManager.findFragmentByTag("save_edit_devices_groups") == null).takeIf { it } }
        val cars = server.items("deviceGroups")[1].asJsonObject
        assertEquals("Lorries", cars["title"].asString)
        assertEquals(setOf(1, 3, 4), cars.getAsJsonArray("items").map { it.asJsonObject["id"].asInt }.toSet())
        // The group list then shows the new title and a count of three.
        waitFor { groups.rows(2).takeIf { "Lorries" in it.texts() && "Devices : 3" in it.texts() } }

        // Renamed again with the same devices: the row and the dialog show the new title.
        groups.row("Lorries").findViewById<View>(R.id.ivGroupItemMore).performClick()
        // Waits until the reopened dialog shows the saved title before typing the next one.
        waitFor { activity.sheet("save_edit_devices_groups").findViewById<EditText>(R.id.etGroupTitle).takeIf { it.text.toString() == "Lorries" } }.setText("Vans")
        activity.sheet("save_edit_devices_groups").findViewById<View>(R.id.fabSaveGroup).performClick()
        waitFor { groups.rows(2).takeIf { "Vans" in it.texts() } }
        // Back closes the drawer first and leaves the activity running.
        activity.onBackPressed()
        waitFor { isOpen(GravityCompat.START).takeIf { !it } }
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun theDeviceSheetShowsOnTheMapAndOpensHistoryCommandsAndEdit() {
        drawerPage(1).findViewById<RecyclerView>(R.id.rcGroupSelect).rows(2).row("Ungrouped").performClick()
        val devices = waitFor { (pager.adapter as FragmentPagerAdapter).getItem(2).view }.findViewById<RecyclerView>(R.id.rcDevicesSelect).rows(2)
        // Reopens Truck 1's sheet, tagged "test", before each option is tapped.
        fun sheet(): View {
            devices.row("Truck 1").findViewById<View>(R.id.ivDeviceMore).performClick()
            return activity.sheet("test")
        }
        assertEquals("Truck 1", sheet().findViewById<TextView>(R.id.tvDeviceTitle).text)
        // Show on map removes the sheet, closes the drawer and selects Truck 1.
        activity.sheet("test").findViewById<View>(R.id.tvShowOnMap).performClick()
        waitFor { isOpen(GravityCompat.START).takeIf { !it } }
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("test"))
        assertTrue(activity.findViewById<TextView>(R.id.tvMarkerName).text.startsWith("Truck 1"))

        // Returns to the devices page; earlier intents are cleared so each check reads only its
        // own.
        drawerPage(2)
        shadowOf(activity).clearNextStartedActivities()
        sheet().findViewById<View>(R.id.tvEdit).performClick()
        // The edit screen receives the id as a string, while the other options pass it as an int
        // or inside JSON.
        assertEquals("1", waitFor { shadowOf(activity).nextStartedActivity }.getStringExtra("edit_device_extra"))
        sheet().findViewById<View>(R.id.tvWeekHistory).performClick()
        // Week history sends a JSON period whose device_id is 1.
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("data")!!.contains("\"device_id\":1"))
        sheet().findViewById<View>(R.id.tvSendCommand).performClick()
        assertEquals(1, shadowOf(activity).nextStartedActivity.getIntExtra("device_id_incoming", 0))
        sheet().findViewById<View>(R.id.tvSmsCommand).performClick()
        assertEquals(1, shadowOf(activity).nextStartedActivity.getIntExtra("device_id_incoming", 0))
    }

    @Test
    fun aSelectedDevicesInfoAndEventsOpenInTheBottomSheet() {
        // The stored QR-code permission is what makes its container visible in the info.
        ShPref.put("key_checklist_qr_code", "{\"view\":true}")
        map.performMarkerClick(deviceMarkers(3).first { (it.tag as Device).name == "Truck 1" })
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val bottomSheet = BottomSheetBehavior.from(activity.findViewById<FrameLayout>(R.id.flContainer))
        // Selecting the info item loads the info fragment into flContainer and expands the bottom
        // sheet.
        navigation.selectedItemId = R.id.deviceInfoFragment
        waitFor { (bottomSheet.state == BottomSheetBehavior.STATE_EXPANDED).takeIf { it } }
        val info = waitFor { activity.supportFragmentManager.findFragmentById(R.id.flContainer)?.view }
        assertEquals("Truck 1", info.findViewById<TextView>(R.id.tvDeviceNameInfo).text)
        // Truck 1's sensor value, address and time are all among the info texts.
        assertTrue(info.texts().containsAll(listOf("Battery", "12.6 V", "Depot street 1", "35min")))
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.cvDeviceQrCodeContainer).visibility)
        info.findViewById<View>(R.id.llDeviceAddressContainer).performClick()
        // The address opens a geo URI that carries the address as its query.
        assertEquals("geo:0,0?q=Depot street 1", shadowOf(activity).nextStartedActivity.data.toString())
        info.findViewById<View>(R.id.btnStreetView).performClick()
        // In this environment, Street View ends in this error toast.
        assertEquals(activity.getString(R.string.error_open_in_google_maps), ShadowToast.getTextOfLatestToast())
        info.findViewById<View>(R.id.btnNewService).performClick()
        val services = shadowOf(activity).nextStartedActivity
        assertEquals(DeviceServicesActivity::class.java.name, services.component!!.className)
        // The services screen receives the device id under device_id_.
        assertEquals(1, services.getIntExtra("device_id_", 0))
        // Van 2 has no sensors, services or driver.
        map.performMarkerClick(deviceMarkers(3).first { (it.tag as Device).name == "Van 2" })
        waitFor { info.findViewById<TextView>(R.id.tvDeviceNameInfo).text.takeIf { it == "Van 2" } }
        // For Van 2, both empty-state texts show and the driver name is blank.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, ""), listOf(info.findViewById<View>(R.id.tvNoSensorsData).visibility,
            info.findViewById<View>(R.id.tvNoServicessData).visibility, info.findViewById<TextView>(R.id.tvDriverName).text.toString()))
        // Truck 1 is selected again and the sheet expanded, so that back can be tested from the
        // expanded state.
        map.performMarkerClick(deviceMarkers(3).first { (it.tag as Device).name == "Truck 1" })
        navigation.selectedItemId = R.id.deviceInfoFragment
        waitFor { (bottomSheet.state == BottomSheetBehavior.STATE_EXPANDED).takeIf { it } }

        // Back collapses the bottom sheet and returns the bar to the map item.
        activity.onBackPressed()
        waitFor { (bottomSheet.state == BottomSheetBehavior.STATE_COLLAPSED).takeIf { it } }
        assertEquals(R.id.mapFragment, navigation.selectedItemId)

        navigation.selectedItemId = R.id.deviceEventsFragment
        // Waits until the container holds the events fragment rather than the info fragment that
        // was there before.
        val events = waitFor { activity.supportFragmentManager.findFragmentById(R.id.flContainer)?.view?.takeIf { it.findViewById<View>(R.id.rcDeviceEvents) != null } }
        events.findViewById<RecyclerView>(R.id.rcDeviceEvents).rows(4)
        assertEquals("Truck 1 Events", events.findViewById<TextView>(R.id.tvDeviceNameEvents).text)
        // Past the last page the loader hides.
        val scroll = events.findViewById<ViewGroup>(R.id.nsvDeviceEventsContainer)
        // The child's bottom minus the viewport height is the largest scroll offset, the very end
        // of the list.
        scroll.scrollTo(0, scroll.getChildAt(0).bottom - scroll.height)
        // scrollTo alone does not reach the screen's scroll listener here, so the view tree's
        // scroll-changed dispatch is called by reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(scroll.viewTreeObserver, "dispatchOnScrollChanged")
        shadowOf(Looper.getMainLooper()).idle()
        // There is no further page, so the loader stays hidden.
        assertEquals(View.GONE, events.findViewById<View>(R.id.pbEventLoader).visibility)
        events.findViewById<View>(R.id.fabMoreEvents).performClick()
        assertEquals(ToolsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // More events opens Tools and finishes the main screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theNotificationsDrawerPagesAndRefreshesAndATappedEventShowsOnTheMap() {
        deviceMarkers(3)
        activity.findViewById<View>(R.id.fabNotificationsDrawer).performClick()
        waitFor { isOpen(GravityCompat.END).takeIf { it } }
        val notifications = activity.findViewById<RecyclerView>(R.id.rcNotifications)
        // The first page holds 10 notifications, and scrolling to the end loads the next page, 14
        // in all.
        waitFor { notifications.adapter!!.itemCount.takeIf { it == 10 } }
        notifications.scrollBy(0, 10_000)
        waitFor { notifications.adapter!!.itemCount.takeIf { it == 14 } }
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.srlNotificationsContainer)
        // The private refresh listener is called as a swipe would call it, and the list drops back
        // to the first page of 10.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()
        waitFor { notifications.adapter!!.itemCount.takeIf { it == 10 } }

        notifications.scrollToPosition(0)
        // Tapping the first notification closes the end drawer and puts a marker for its event on
        // the map, with its info window open.
        waitFor { notifications.findViewHolderForAdapterPosition(0) }.itemView.performClick()
        waitFor { isOpen(GravityCompat.END).takeIf { !it } }
        val marker = waitFor { map.markers.firstOrNull { it.title == "Zone out" } }
        // Checks the event's latitude to within 0.0001.
        assertEquals(54.722, marker.position.latitude, 0.0001)
        assertEquals(marker, map.infoWindowMarker)
        map.performInfoWindowClick(marker)
        // Tapping an event's info window leaves the directions button hidden, unlike a POI's.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fabDirections).visibility)
    }

    @Test
    fun aPageThatFailsHidesTheLoaderAndIsFetchedOnTheNextScroll() {
        activity.findViewById<View>(R.id.fabNotificationsDrawer).performClick()
        waitFor { isOpen(GravityCompat.END).takeIf { it } }
        val notifications = activity.findViewById<RecyclerView>(R.id.rcNotifications)
        waitFor { notifications.adapter!!.itemCount.takeIf { it == 10 } }
        val loader = activity.findViewById<View>(R.id.flNotificationsContainer).findViewById<View>(R.id.pbLoading)
        // Nothing listens on port 1, so the next page request fails.
        TestServer.useServer("http://localhost:1/api/")
        notifications.scrollBy(0, 10_000)
        // The loader shows as soon as the page is requested and hides once the request has failed.
        assertEquals(View.VISIBLE, loader.visibility)
        waitFor { (loader.visibility == View.GONE).takeIf { it } }
        // With the server restored, scrolling away and back requests the failed page again, and
        // the list reaches 14.
        TestServer.useServer("http://localhost:${server.port}/api/")
        notifications.scrollBy(0, -10_000)
        notifications.scrollBy(0, 10_000)
        waitFor { notifications.adapter!!.itemCount.takeIf { it == 14 } }
    }

    @Test
    fun aGroupOfMoreThan151DevicesComesAHundredAtATime() {
        val page = drawerPage(2)
        // One server device is copied 160 times through JSON, giving separate Device objects with
        // ids 1 to 160.
        val device = Gson().fromJson(server.items("deviceGroups")[0].asJsonObject.getAsJsonArray("items")[0], Device::class.java)
        val group = DevicesCallResult().apply { items = (1..160).map { id -> Gson().fromJson(Gson().toJson(device), Device::class.java).apply { this.id = id } } }
        val sharedViewModel = ViewModelProviders.of(activity).get(MainFragmentsSharedViewModel::class.java)
        // Setting the group on the activity-scoped shared view model is what the devices page
        // lists.
        sharedViewModel.setSelectedGroup(group)
        val list = page.findViewById<RecyclerView>(R.id.rcDevicesSelect)
        // Only the first 100 of the 160 are shown at first.
        waitFor { list.adapter!!.itemCount.takeIf { it == 100 } }
        // At the bottom of the list the next hundred follow.
        val scroll = page.findViewById<ViewGroup>(R.id.nswDevicesFragment)
        // The content must be taller than its view; otherwise the bottom offset below would not be
        // positive.
        waitFor { scroll.getChildAt(0).height.takeIf { it > scroll.height } }
        scroll.scrollTo(0, scroll.getChildAt(0).bottom - scroll.height)
        ReflectionHelpers.callInstanceMethod<Unit>(scroll.viewTreeObserver, "dispatchOnScrollChanged")
        // The next chunk holds the remaining 60, so the list reaches 160.
        waitFor { list.adapter!!.itemCount.takeIf { it == 160 } }

        // The Cars group's rows are rows that showed active devices; each radio shows its own device's state.
        list.itemAnimator = null
        // Selecting Cars rebinds the existing rows to that group's two devices.
        sharedViewModel.setSelectedGroup(Gson().fromJson(server.items("deviceGroups")[1], DevicesCallResult::class.java))
        val car3 = waitFor { list.rows(2).takeIf { "Car 3" in it.texts() } }.row("Car 3")
        // Car 3 is off in the server data, so its radio is unchecked even though its row showed an
        // active device before.
        assertEquals(false, car3.findViewById<RadioButton>(R.id.rbDeviceSelect).isChecked)
        // Car 3 is online: its row shows its speed, though the row hid a stopped device's.
        assertEquals(View.VISIBLE, car3.findViewById<View>(R.id.tvDeviceSpeed).visibility)
    }

    @Test
    fun theZoomButtonsAClusterTapAndThePoisWithTheirDirections() {
        deviceMarkers(3)
        // Each zoom FAB changes the zoom by exactly 1.
        val zoom = map.cameraPosition.zoom
        activity.findViewById<View>(R.id.fabPlus).performClick()
        assertEquals(zoom + 1, map.cameraPosition.zoom)
        activity.findViewById<View>(R.id.fabMinus).performClick()
        assertEquals(zoom, map.cameraPosition.zoom)
        // The stand-in draws no cluster markers, so the tap on one comes through its manager.
        val mapFragment = activity.supportFragmentManager.findFragmentById(R.id.mapFragment)!!
        // The cluster manager is a private field of the map fragment, read by reflection. A
        // cluster tap centres on it and zooms in to a whole level: zoom 4.5 becomes floor(5.5),
        // which is 5.
        ReflectionHelpers.getField<ClusterManager<Device>>(mapFragment, "clusterManager").performClusterClick(LatLng(54.7, 25.3))
        assertEquals(LatLng(54.7, 25.3), map.cameraPosition.target)
        assertEquals(kotlin.math.floor(zoom + 1), map.cameraPosition.zoom, 0f)

        activity.findViewById<View>(R.id.fabMapType).performClick()
        val sheet = activity.sheet("map_type_dialog_fragment")
        // Utility row 2 switches the points of interest on.
        waitFor { sheet.findViewById<RecyclerView>(R.id.rcUtilities).findViewHolderForAdapterPosition(2) }.itemView.performClick()
        assertEquals(true, ShPref.getBoolean("pois_status_selected", false))
        val depot = waitFor { map.markers.firstOrNull { it.title == "Depot" } }
        assertTrue(map.markers.any { it.title == "Fuel station" })

        // Tapping the POI opens its info window, and tapping that window shows the directions
        // button.
        map.performMarkerClick(depot)
        assertTrue(map.infoWindowView!!.texts().contains("Depot"))
        map.performInfoWindowClick(depot)
        val directions = activity.findViewById<View>(R.id.fabDirections)
        waitFor { (directions.visibility == View.VISIBLE).takeIf { it } }
        directions.performClick()
        val maps = shadowOf(activity).nextStartedActivity
        assertEquals("com.google.android.apps.maps", maps.`package`)
        // The URI carries the POI's coordinates as both centre and query, at zoom 8.
        assertEquals("geo:54.687,25.279?q=54.687,25.279&z=8", maps.data.toString())
        // A map tap elsewhere hides the directions button again.
        map.performMapClick(LatLng(50.0, 20.0))
        waitFor { (directions.visibility != View.VISIBLE).takeIf { it } }
    }
}
