/*
 * Wraps each alert request of the list and the create-alert form: it enqueues the call and hands
 * the reply's body to the caller's function. Calls that only confirm a change drop the body and
 * run onDone.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.data

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.model.addAlertData.AddAlertDataNetworkResponse
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist.model.cache.AlertCacheEntity
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.utils.networking.ResultCallback

/** The alert calls of the alert list and the create-alert form; every error goes to [onError]. */
class AlertsRepository(private val app: Application, private val onError: (String) -> Unit) {

    /**
     * Every request shares app and onError; only the handler for the body differs.
     */
    private fun <T> callback(onBody: (T) -> Unit) = ResultCallback(app, onError, onBody)

    fun getAlerts(onAlerts: (List<AlertCacheEntity>) -> Unit) {
        NetworkingManager.invoke().getAlerts().enqueue(callback(onAlerts))
    }

    fun changeActive(alert: AlertCacheEntity, onDone: () -> Unit) {
        // alert.active is sent as it stands, so the caller sets the new state on the alert first.
        NetworkingManager.invoke().changeAlertActive(alert.id, alert.active).enqueue(callback { onDone() })
    }

    fun deleteAlert(alert: AlertCacheEntity, onDone: () -> Unit) {
        NetworkingManager.invoke().destroyAlert(alert.id).enqueue(callback { onDone() })
    }

    fun getAddAlertData(onData: (AddAlertDataNetworkResponse) -> Unit) {
        NetworkingManager.invoke().getAlertsAddData().enqueue(callback(onData))
    }

    fun addAlert(fields: Map<String, Any>, onDone: () -> Unit) {
        // fields is sent as the caller built it, with indexed keys such as devices[0] included.
        NetworkingManager.invoke().addAlert(fields).enqueue(callback { onDone() })
    }
}
