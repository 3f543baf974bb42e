/*
 * Checks the view models directly, without a screen. The notifications model loads its first page
 * on construction, then appends or restarts pages through fetchNotifications. The device events
 * model loads per device, pages forward with getNextPage and reports failures through an
 * observable error message.
 */
package android.gpswox.com.gpswoxclientv3.notifications

import android.gpswox.com.gpswoxclientv3.TestServer
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceEvents.viewmodelRepository.DeviceEventsViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.viewmodels.NotificationsViewModel
import android.gpswox.com.gpswoxclientv3.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The paging that the notifications drawer and a device's events rest on. */
@RunWith(RobolectricTestRunner::class)
class EventPagesTest {

    @Test
    fun theDrawerLoadsItsFirstPageItselfAndAddsTheNextOneAndARefreshStartsAgain() {
        TestServer.signIn()
        val viewModel = NotificationsViewModel(RuntimeEnvironment.getApplication())
        val first = waitFor { viewModel.notificationsList.value?.takeIf { it.size == 10 } }
        assertEquals(1, viewModel.notificationsData.value!!.notificationsData!!.last_page)
        assertEquals("2026-12-15 13:15:00", first.first().time)

        viewModel.fetchNotifications(1)
        // Page 1 adds four items to the first ten. Page 0 replaces the list with the first page
        // again.
        waitFor { viewModel.notificationsList.value?.takeIf { it.size == 14 } }
        viewModel.fetchNotifications(0)
        waitFor { viewModel.notificationsList.value?.takeIf { it.size == 10 } }
    }

    @Test
    fun aDevicesEventsComePageByPageAndStopAtTheLast() {
        TestServer.signIn()
        val viewModel = DeviceEventsViewModel()
        viewModel.getDeviceEvents(2)
        val events = waitFor { viewModel.observeDeviceEventsList().value }
        assertEquals(5, events.size)
        assertEquals(setOf(2), events.map { it.device_id }.toSet())
        viewModel.getNextPage()
        // getNextPage leaves the five events as they are, as the test expects once the last page
        // is reached.
        assertEquals(5, viewModel.observeDeviceEventsList().value!!.size)

        viewModel.getDeviceEvents(99)
        // An unknown device id yields the error text instead of events.
        assertEquals("No such device.", waitFor { viewModel.observeErrorMessage().value })
    }
}
