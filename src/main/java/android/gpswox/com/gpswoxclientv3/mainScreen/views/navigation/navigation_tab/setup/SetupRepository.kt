/*
 * Each method starts one call on the networking client and enqueues it through callback, which
 * wraps the given handler in a ResultCallback with the application and onError. The list calls
 * take a page number and return a PageResponse, so SetupSharedViewModel can page all of them the
 * same way.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.commands.smsCommands.Data
import android.gpswox.com.gpswoxclientv3.models.devices.Driver
import android.gpswox.com.gpswoxclientv3.models.setup.CustomEvent
import android.gpswox.com.gpswoxclientv3.models.setup.PageResponse
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.EditSetupData
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.utils.networking.ResultCallback

/** The account setup calls; every error goes to [onError]. */
class SetupRepository(private val app: Application, private val onError: (String) -> Unit) {

    /**
     * Builds a ResultCallback for any response type, so every method sends its errors to the same
     * onError.
     */
    private fun <T> callback(onBody: (T) -> Unit) = ResultCallback(app, onError, onBody)

    fun getSetupData(onData: (EditSetupData) -> Unit) {
        NetworkingManager.invoke().getUserSetupData().enqueue(callback(onData))
    }

    fun saveSetup(setup: Map<String, Any>, onSaved: () -> Unit) {
        // The response body is discarded; onSaved runs only when the call succeeds.
        NetworkingManager.invoke().saveUserSetup(setup).enqueue(callback { onSaved() })
    }

    fun getDrivers(page: Int, onPage: (PageResponse<Driver>) -> Unit) {
        NetworkingManager.invoke().getUserDrivers(page).enqueue(callback(onPage))
    }

    fun getCustomEvents(page: Int, onPage: (PageResponse<CustomEvent>) -> Unit) {
        NetworkingManager.invoke().getCustomEvents(page).enqueue(callback(onPage))
    }

    fun getGprsTemplates(page: Int, onPage: (PageResponse<Data>) -> Unit) {
        NetworkingManager.invoke().getUserGprsTemplates(page).enqueue(callback(onPage))
    }

    /** The SMS templates, from the same call the SMS command screen uses. */
    fun getSmsTemplates(page: Int, onPage: (PageResponse<Data>) -> Unit) {
        // The SMS response nests its page under items.userSmsTemplates. It is rebuilt as a
        // PageResponse with the same current page, last page and data, so it matches the other
        // lists.
        NetworkingManager.invoke().getSmsTemplates(page).enqueue(callback { response ->
            response.items.userSmsTemplates.let { onPage(PageResponse(it.current_page, it.last_page, it.data)) }
        })
    }
}
