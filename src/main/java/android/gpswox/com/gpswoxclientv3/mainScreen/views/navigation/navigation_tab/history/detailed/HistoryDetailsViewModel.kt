/*
 * start records the period and asks the repository for the history and the first page of messages.
 * The history fills two live values. Messages are gathered page by page into one list, which is
 * published as a fresh copy each time. fetchDeviceMessages is the only way more pages are
 * requested, and it is guarded by loading, which either a result or an error clears. The chosen
 * route item and log entry are kept here so that every fragment sees the same choice.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.select.HistorySelectActivity.DeviceHistoryData
import android.gpswox.com.gpswoxclientv3.models.history.historyMessages.HistoryMessagesResponse
import android.gpswox.com.gpswoxclientv3.models.history.HistoryResponse
import android.gpswox.com.gpswoxclientv3.models.history.Item
import android.gpswox.com.gpswoxclientv3.models.history.historyMessages.Data
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** A device's history for a period, shared by the timeline, the map and the message log. */
class HistoryDetailsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Both repository calls report errors through onError, so a failed page also clears loading
     * and lets the next request go out.
     */
    private val repo = HistoryRepository(app, ::onError)
    private lateinit var period: DeviceHistoryData

    private val errorMessage = MutableLiveData<String>()
    fun observeErrorMessage(): MutableLiveData<String> = errorMessage

    private val historyResponse = MutableLiveData<HistoryResponse?>()
    fun observeHistoryResponse(): MutableLiveData<HistoryResponse?> = historyResponse

    private val itemsForTimeline = MutableLiveData<List<Item>>()
    fun observeItemsForTimeline(): MutableLiveData<List<Item>> = itemsForTimeline

    private val selectedRouteItem = MutableLiveData<Item?>()
    fun observeSelectedRouteItem(): MutableLiveData<Item?> = selectedRouteItem
    fun selectedRouteItem(item: Item?) {
        selectedRouteItem.value = item
    }

    private val messages = mutableListOf<Data>()
    private val historyMessages = MutableLiveData<List<Data>>()
    fun observeHistoryMessagesData(): MutableLiveData<List<Data>> = historyMessages
    /**
     * nextPage is the page to request next and lastPage is the last page the server reported.
     * Starting both at 1 makes the first call fetch page 1.
     */
    private var nextPage = 1
    private var lastPage = 1
    private var loading = false

    var logClicked = false
    private val selectedLogData = MutableLiveData<Data?>()
    fun observeSelectedLog(): MutableLiveData<Data?> = selectedLogData
    /** The message the log dialog shows. */
    var selectedLog: Data?
        get() = selectedLogData.value
        set(value) {
            selectedLogData.value = value
        }

    /** Loads the period's history and the first page of its messages, once. */
    fun start(period: DeviceHistoryData) {
        // A second call, as when the activity is recreated, keeps the first period and starts no
        // new requests.
        if (this::period.isInitialized) return
        this.period = period
        repo.getHistory(period) {
            historyResponse.value = it
            itemsForTimeline.value = it.items
        }
        fetchDeviceMessages()
    }

    fun isLoading(): Boolean = loading

    /** Loads the next page of messages, if there is one, and adds it to the log; otherwise the log comes again, so the spinner hides. */
    fun fetchDeviceMessages() {
        if (loading) return
        // For example, with lastPage 3 and nextPage 4 nothing is fetched and the existing list is
        // published again.
        if (nextPage > lastPage) {
            historyMessages.value = messages.toList()
            return
        }
        // loading is set before the call, so a scroll event arriving while the page is in flight
        // stops at the guard above.
        loading = true
        repo.getMessages(period, nextPage, ::onMessages)
    }

    private fun onMessages(page: HistoryMessagesResponse) {
        loading = false
        messages.addAll(page.data)
        // The value comes from the server's current_page rather than a local count. A response
        // with current_page 2 and last_page 5 sets nextPage to 3 and lastPage to 5.
        nextPage = page.current_page + 1
        lastPage = page.last_page
        // A new copy is published each time, so observers never hold the list that later pages are
        // added to.
        historyMessages.value = messages.toList()
    }

    private fun onError(message: String) {
        // Clearing loading lets a later fetchDeviceMessages retry the same page, because nextPage
        // has not changed.
        loading = false
        errorMessage.value = message
    }
}
