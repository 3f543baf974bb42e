/*
 * Keeps every alert the server returned and publishes only the part the chosen filter allows.
 * Loading starts on construction, and each reply replaces allAlerts and is filtered again. A
 * status change or a delete reloads the whole list once the server confirms it.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist.model.cache.AlertCacheEntity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.data.AlertsRepository
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** The user's alerts, shown all, only active or only disabled. */
class AlertsListViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Repository errors arrive as text and go straight to errorMessage.
     */
    private val repo = AlertsRepository(app) { errorMessage.value = it }

    val errorMessage = MutableLiveData<String>()
    val alertItems = MutableLiveData<List<AlertCacheEntity>>()

    /**
     * The last full list; changing the filter works on it without a new request.
     */
    private var allAlerts = emptyList<AlertCacheEntity>()
    private var filterType = AlertsFilterType.ALL_ALERTS

    init {
        loadAlerts()
    }

    private fun loadAlerts() {
        repo.getAlerts {
            allAlerts = it
            showFiltered()
        }
    }

    private fun showFiltered() {
        alertItems.value = when (filterType) {
            AlertsFilterType.ALL_ALERTS -> allAlerts
            AlertsFilterType.ACTIVE_ALERTS -> allAlerts.filter { it.active == 1 }
            AlertsFilterType.DISABLED_ALERTS -> allAlerts.filter { it.active == 0 }
        }
    }

    /** The filter's place in R.array.alert_filter_list. */
    fun getFilterTypeByInt(): Int = filterType.ordinal

    fun setFiltering(type: AlertsFilterType) {
        filterType = type
        showFiltered()
    }

    /** Sends the state the row now shows; the list is read again once the server has it. */
    fun changeAlertStatus(alert: AlertCacheEntity) {
        // On success the whole list is fetched again; on failure the message goes to errorMessage
        // and nothing is reloaded.
        repo.changeActive(alert, ::loadAlerts)
    }

    fun deleteAlertItem(alert: AlertCacheEntity) {
        repo.deleteAlert(alert, ::loadAlerts)
    }
}
