/*
 * Both methods pass the period's device id and its from and to dates and times to the networking
 * client. Each call is enqueued with a ResultCallback: results come back through the given lambda
 * and failures through onError.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.select.HistorySelectActivity.DeviceHistoryData
import android.gpswox.com.gpswoxclientv3.models.history.historyMessages.HistoryMessagesResponse
import android.gpswox.com.gpswoxclientv3.models.history.HistoryResponse
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.utils.networking.ResultCallback

/** The history calls for a device and period; every error goes to [onError]. */
class HistoryRepository(private val app: Application, private val onError: (String) -> Unit) {

    fun getHistory(period: DeviceHistoryData, onHistory: (HistoryResponse) -> Unit) = with(period) {
        NetworkingManager.invoke().getHistory(device_id, from_date, from_time, to_date, to_time)
            .enqueue(ResultCallback(app, onError, onHistory))
    }

    /**
     * page counts from 1, which is where HistoryDetailsViewModel starts it.
     */
    fun getMessages(period: DeviceHistoryData, page: Int, onPage: (HistoryMessagesResponse) -> Unit) = with(period) {
        NetworkingManager.invoke().getHistoryMessages(device_id, from_date, from_time, to_date, to_time, page)
            .enqueue(ResultCallback(app, onError, onPage))
    }
}
