/*
 * Creating this view model starts five requests at once: the setup data and the first page of
 * drivers, custom events, GPRS templates and SMS templates. The setup data replaces
 * setupSaveObject and fills each option list. Each paged list is a PagedList over a repository
 * method: paging state is kept per list, but one loading flag is shared by all of them. Save turns
 * setupSaveObject into a map without null fields, and postNewObject sends that map and reports
 * success through a live value.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup

import android.app.Application
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.main.MainSetupFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.objects.ObjectSetupFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.sms.SmsSetupFragment
import android.gpswox.com.gpswoxclientv3.models.commands.smsCommands.Data
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.devices.Driver
import android.gpswox.com.gpswoxclientv3.models.setup.CustomEvent
import android.gpswox.com.gpswoxclientv3.models.setup.PageResponse
import android.gpswox.com.gpswoxclientv3.models.setup.SetupSaveObject
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.DSTData
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.SmsGatewayData
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.Timezone
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.UnitsOfAltitude
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.UnitsOfCapacity
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.UnitsOfDistance
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.WeekStartDay
import android.gpswox.com.gpswoxclientv3.models.tasks.responses.wrap
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** The account setup that SetupActivity's tabs and dialogs edit together, loaded when the screen opens. */
class SetupSharedViewModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * This is the error handler for every call. It clears the shared loading flag, so a failed
     * page does not block the next request.
     */
    private val repo = SetupRepository(app) {
        loading = false
        errorMessage.value = it
    }

    /** What Save sends; the tabs and dialogs change it in place. */
    @JvmField
    var setupSaveObject = SetupSaveObject()

    /** The setup as Save sends it: each field of [setupSaveObject] that has a value. */
    fun getSetupSaveObject(): Map<String, Any> = wrap(setupSaveObject).filterValues { it != null }

    private val errorMessage = MutableLiveData<String?>()
    fun observeErrorMessage(): MutableLiveData<String?> = errorMessage

    private val successStatus = MutableLiveData<Boolean>()
    /**
     * This is set to true only after a save succeeds; nothing here sets it back to false.
     */
    fun observeSeuccessStatus(): MutableLiveData<Boolean> = successStatus

    private val unitsOfDistance = MutableLiveData<MutableList<UnitsOfDistance>>()
    fun observeUnitsOfDistanceData(): MutableLiveData<MutableList<UnitsOfDistance>> = unitsOfDistance
    private val unitsOfCapacity = MutableLiveData<MutableList<UnitsOfCapacity>>()
    fun observeUnitsOfCapacityData(): MutableLiveData<MutableList<UnitsOfCapacity>> = unitsOfCapacity
    private val unitsOfAltitude = MutableLiveData<MutableList<UnitsOfAltitude>>()
    fun observeUnitsOfAltitudeData(): MutableLiveData<MutableList<UnitsOfAltitude>> = unitsOfAltitude
    private val weekStartDays = MutableLiveData<MutableList<WeekStartDay>>()
    fun observeWeekStartDayData(): MutableLiveData<MutableList<WeekStartDay>> = weekStartDays
    private val timezones = MutableLiveData<MutableList<Timezone>>()
    fun observeTimezoneData(): MutableLiveData<MutableList<Timezone>> = timezones
    private val dstData = MutableLiveData<DSTData>()
    fun observeDstData(): MutableLiveData<DSTData> = dstData
    private val smsGatewayData = MutableLiveData<SmsGatewayData>()
    fun observeSmsGatewayData(): MutableLiveData<SmsGatewayData> = smsGatewayData
    private val groups = MutableLiveData<List<DevicesCallResult>>()
    fun observeGroupsData(): MutableLiveData<List<DevicesCallResult>> = groups

    /**
     * One flag serves all four lists. Any page request sets it, and the first answer to arrive
     * clears it, even if other requests are still pending.
     */
    private var loading = false
    fun isLoading(): Boolean = loading
    /**
     * Writes the shared flag directly. loadNextPage and the error handler also write it.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /** A list that the server gives a page at a time; each page is added to what was shown. */
    private inner class PagedList<T>(private val fetch: (Int, (PageResponse<T>) -> Unit) -> Unit) {
        /**
         * The list starts as null. The first page becomes the whole list, because null is treated
         * as empty when pages are joined.
         */
        val items = MutableLiveData<List<T>>()
        private var nextPage = 1
        private var lastPage = 1

        fun loadNextPage() {
            // Once nextPage passes lastPage, calls do nothing and publish nothing. If the first
            // page reports last_page 1, the second call already stops here.
            if (nextPage > lastPage) return
            loading = true
            fetch(nextPage) { page ->
                loading = false
                // Both values come from the response: current_page 2 and last_page 4 give nextPage
                // 3 and lastPage 4.
                nextPage = page.current_page + 1
                lastPage = page.last_page
                // Each page is appended as a new list. With 50 items shown and a page of 50,
                // observers receive a list of 100.
                items.value = items.value.orEmpty() + page.data
            }
        }
    }

    /**
     * repo::getDrivers matches PagedList's fetch shape, which takes a page number and a page
     * handler.
     */
    private val drivers = PagedList<Driver>(repo::getDrivers)
    fun observeUserDriversData(): MutableLiveData<List<Driver>> = drivers.items
    fun getNextUserDriversPage() = drivers.loadNextPage()

    private val events = PagedList<CustomEvent>(repo::getCustomEvents)
    fun observeCustomEventsList(): MutableLiveData<List<CustomEvent>> = events.items
    fun getNextEventsPage() = events.loadNextPage()

    private val gprsTemplates = PagedList<Data>(repo::getGprsTemplates)
    fun observeGprsTemplesList(): MutableLiveData<List<Data>> = gprsTemplates.items
    fun getNextGprsTemplatesPage() = gprsTemplates.loadNextPage()

    private val smsTemplates = PagedList<Data>(repo::getSmsTemplates)
    fun observeSmsTemplesList(): MutableLiveData<List<Data>> = smsTemplates.items
    fun getNextSmsTemplatesPage() = smsTemplates.loadNextPage()

    /**
     * This runs once, when the view model is created. The setup data and the four first pages are
     * requested without waiting on each other, so their answers can arrive in any order.
     */
    init {
        // When this answers, setupSaveObject is replaced with the server's item.
        repo.getSetupData { data ->
            setupSaveObject = data.item
            unitsOfDistance.value = data.unitsOfDistance
            unitsOfCapacity.value = data.unitsOfCapacity
            unitsOfAltitude.value = data.unitsOfAltitude
            weekStartDays.value = data.weekStartDays
            timezones.value = data.timezones
            dstData.value = data.dst
            smsGatewayData.value = data.smsGateway
            groups.value = data.groups
        }
        drivers.loadNextPage()
        events.loadNextPage()
        gprsTemplates.loadNextPage()
        smsTemplates.loadNextPage()
    }

    /** The tabs by their titles, in the order of the bottom navigation. */
    fun getNavFragments(): Map<String, Fragment> = linkedMapOf(
        app.getString(R.string.setup_main) to MainSetupFragment.newInstance(),
        app.getString(R.string.setup_objects) to ObjectSetupFragment.newInstance(),
        app.getString(R.string.setup_sms) to SmsSetupFragment.newInstance()
    )

    /**
     * Sends the map it is given. successStatus becomes true only when the call succeeds, and
     * errors go through the shared handler.
     */
    fun postNewObject(setup: Map<String, Any>) {
        repo.saveSetup(setup) { successStatus.value = true }
    }
}
