package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceEvents.viewmodelRepository

import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** A device's events, a page at a time (pages count from 0); DeviceEventsRepository writes what arrives. */
class DeviceEventsViewModel : ViewModel() {
    private val repository = DeviceEventsRepository(this)
    private var deviceId = 0
    private var page = 0
    private var loading = false
    var lastPage = 0

    private val error = MutableLiveData<String>()
    fun observeErrorMessage(): MutableLiveData<String> = error
    var errorMessage: String?
        get() = error.value
        set(value) {
            loading = false
            error.value = value
        }

    private val events = MutableLiveData<List<Event>?>()
    fun observeDeviceEventsList(): MutableLiveData<List<Event>?> = events
    /** A page that arrived: the first one replaces the list, later ones are added to it. */
    var deviceEventsList: List<Event>?
        get() = events.value
        set(value) {
            loading = false
            events.value = if (page == 0) value else events.value.orEmpty() + value.orEmpty()
        }

    fun isLoadingNewEvents(): Boolean = loading

    fun getDeviceEvents(deviceId: Int) {
        this.deviceId = deviceId
        page = 0
        loading = true
        repository.getDeviceEventsEvents(page, deviceId)
    }

    /** The next page, if there is one; otherwise the list as it is comes again, so the loader hides. */
    fun getNextPage() {
        if (page >= lastPage) {
            events.value = events.value
            return
        }
        page++
        loading = true
        repository.getDeviceEventsEvents(page, deviceId)
    }
}
