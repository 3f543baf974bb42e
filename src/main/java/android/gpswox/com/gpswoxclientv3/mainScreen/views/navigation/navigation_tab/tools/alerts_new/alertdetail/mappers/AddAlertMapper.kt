/*
 * Turns a network response for adding an alert into an AddAlertData that holds one Notification
 * per entry in entity.notifications, in the same order.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.mappers

import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.model.addAlertData.AddAlertDataNetworkResponse
import android.gpswox.com.gpswoxclientv3.models.alerts.alerts_new.Notification
import android.gpswox.com.gpswoxclientv3.models.alerts.alerts_new.AddAlertData
import android.gpswox.com.gpswoxclientv3.utils.EntityMapper

class AddAlertMapper : EntityMapper<AddAlertDataNetworkResponse, AddAlertData> {

    override fun entityToMap(entity: AddAlertData): AddAlertDataNetworkResponse {
        TODO("Not yet implemented")
    }

    override fun mapFromEntity(entity: AddAlertDataNetworkResponse): AddAlertData {

        // The running index becomes each Notification's first constructor argument, so the first
        // entry gets 0, the second 1, and so on. These numbers are unique only within one
        // response.
        var index = 0

        var list = mutableListOf<Notification>()

        entity.notifications.forEach {
            list.add(Notification(index,it.active, it.name, it.title, it.input, it.description) )
            index++
        }


        return AddAlertData(notificationList = list)
    }
}
