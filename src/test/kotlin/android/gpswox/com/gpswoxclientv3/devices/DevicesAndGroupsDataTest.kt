/*
 * Tests the view models behind the devices and groups tabs directly, with no screen launched,
 * against a signed-in test server. The server's groups are parsed into DevicesCallResult objects
 * with Gson, passed to the view models, and the server's raw groups are then checked after each
 * action. The group and deviceIds helpers read group membership as lists of device ids.
 */
package android.gpswox.com.gpswoxclientv3.devices

import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.viewmodels.DevicesViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.viewmodels.DevicesGroupsViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.viewmodels.SaveEditDevicesGroupsFragmentDialogViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.waitFor
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/** What the devices and groups tabs rest on, until their screens can be launched with the main screen. */
@RunWith(RobolectricTestRunner::class)
class DevicesAndGroupsDataTest {
    private val server = TestServer.signIn()

    private fun groups(): List<DevicesCallResult> =
        server.items("deviceGroups").map { Gson().fromJson(it, DevicesCallResult::class.java) }

    private fun StandInServer.group(id: Int): JsonObject =
        items("deviceGroups").map { it.asJsonObject }.first { it["id"].asInt == id }

    private fun JsonObject.deviceIds() = getAsJsonArray("items").map { it.asJsonObject["id"].asInt }

    @Test
    fun aDeviceIsSwitchedOffAndADeviceWithoutDataIsNot() {
        val viewModel = DevicesViewModel()
        val truck = groups()[0].items[0]
        // Sets the truck's flag to 0 before sending; the server's copy of device 1 then holds
        // active 0.
        truck.device_data!!.active = 0
        viewModel.changeDeviceActivation(truck)
        assertEquals(1, waitFor { viewModel.successObserver().value }.id)
        assertEquals(0, server.group(0).getAsJsonArray("items")[0].asJsonObject["device_data"].asJsonObject["active"].asInt)

        truck.device_data = null
        viewModel.changeDeviceActivation(truck)
        // Read without waiting: a device with null device_data gets its error right away, with no
        // server call awaited.
        assertEquals("response_just_error", viewModel.errorMessageObserver().value)
    }

    @Test
    fun aGroupIsCreatedWithTheTickedDevicesAndAnotherRenamedAndEmptied() {
        val groupsViewModel = DevicesGroupsViewModel()
        groupsViewModel.saveAllDevices(groups())
        val dialog = SaveEditDevicesGroupsFragmentDialogViewModel()
        // Every device starts deselected, and only devices 2 and 3 are ticked for the new group.
        dialog.setIncomesDevicesList(groupsViewModel.getAllDevicesDeselected().toMutableList())
        dialog.paginatedList.value!!.filter { it.id == 2 || it.id == 3 }.forEach { it.selected = true }
        dialog.saveGroup("devices_groups_create_new")
        // Saving without a title returns the server's validation message.
        assertEquals("The title field is required.", waitFor { dialog.getErrorMessageObserver().value })

        dialog.setGroupTitle("Vans")
        dialog.saveGroup("devices_groups_create_new")
        waitFor { dialog.devicesRecallNeeded.value?.takeIf { it } }
        // The new group gets id 2 and takes devices 2 and 3 out of group 0, which leaves only
        // device 1 there.
        assertEquals(listOf(2, 3), server.group(2).deviceIds())
        assertEquals("Vans", server.group(2)["title"].asString)
        assertEquals(listOf(1), server.group(0).deviceIds())

        // Gives the view model the groups as they are after the create, so the more action sees
        // the current membership.
        groupsViewModel.saveAllDevices(groups())
        groupsViewModel.setOnGroupMoreClickAction(groups().first { it.id == 1 })
        val cars = waitFor { groupsViewModel.onMoreGroupClickResult.value }
        // In group 1's copy, only its own device 4 comes back selected.
        assertEquals(listOf(4), cars.items.filter { it.selected }.map { it.id })
        val edit = SaveEditDevicesGroupsFragmentDialogViewModel()
        edit.setGroupId(cars.id)
        edit.setGroupTitle("Lorries")
        edit.setIncomesDevicesList(cars.items.toMutableList())
        edit.paginatedList.value!!.forEach { it.selected = false }
        edit.saveGroup("devices_groups_edit_existing")
        waitFor { edit.devicesRecallNeeded.value?.takeIf { it } }
        assertEquals("Lorries", server.group(1)["title"].asString)
        // Saving group 1 with nothing ticked empties it, and device 4 goes back to group 0, which
        // then holds [1, 4].
        assertEquals(emptyList<Int>(), server.group(1).deviceIds())
        assertEquals(listOf(1, 4), server.group(0).deviceIds())
    }
}
