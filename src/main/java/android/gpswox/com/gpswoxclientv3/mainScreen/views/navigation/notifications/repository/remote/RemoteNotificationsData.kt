/*
 * Loads one page of notification events from the server, hands the result to
 * NotificationsRepository and keeps a list of events merged across pages. fetchNotifications
 * enqueues the request. Its callback turns a missing body or an HTTP error into a
 * NotificationsResult carrying a CallError, and a network failure into null. Pages that arrive
 * without error are merged into eventsList, and the merged list is then passed to
 * RegenerateAsNewList on a background thread.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.repository.remote

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.repository.NotificationsRepository
import android.gpswox.com.gpswoxclientv3.models.CallError
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.models.notifications.NotificationsResult
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RemoteNotificationsData(private val context: Context, internal val notificationsRepository: NotificationsRepository) {
    private var currentPage: Int = 0
    /**
     * Holds the events of every page loaded since the last page-0 fetch; this same list object is
     * given to the background task.
     */
    private val eventsList: MutableList<Event> = mutableListOf()

    fun fetchNotifications(page: Int) {
        currentPage = page
        // This is the fallback result; if the response is null it reaches the repository
        // unchanged, and the events list is left alone because the result has no data.
        var notificationsResult = NotificationsResult(0, null, null)
        NetworkingManager.invoke().fetchEvents(page).enqueue(object : Callback<NotificationsResult>{
            // On a transport failure the repository receives null and eventsList keeps its
            // previous contents.
            override fun onFailure(call: Call<NotificationsResult>?, error: Throwable) {
                notificationsRepository.setNotificationsData(null)
            }

            override fun onResponse(call: Call<NotificationsResult>, response: Response<NotificationsResult>?) {
                if (response != null) {
                    when(response.isSuccessful){
                        true ->{
                            notificationsResult = getNotificationsResponse(response.body())
                        }
                        else -> {
                            // The parsed error message goes into the result while its data stays
                            // null, so prepareEventsList skips the list update.
                            val error = NetworkingHelper.handleErrorBody(context, response.errorBody())
                            notificationsResult.errorBody = CallError(response.code(), error)
                        }
                    }
                }
                prepareEventsList(notificationsResult, page)
                notificationsRepository.setNotificationsData(notificationsResult)
            }

        })
    }

    private fun prepareEventsList(notificationsResult: NotificationsResult, page: Int) {
        // Only a result with data and no error changes the list. For example, page 2 with 10
        // events added to 20 stored events gives 30, while page 0 clears the list first and leaves
        // 10.
        when(notificationsResult.errorBody == null && notificationsResult.notificationsData != null){
            true -> {
                val pageEvents = notificationsResult.notificationsData!!.eventsList
                when(page>0){
                    true ->{
                        // Inserting at index size appends the page after the events already
                        // loaded.
                        eventsList.addAll(eventsList.size, pageEvents)
                    }
                    else -> {
                        eventsList.clear()
                        eventsList.addAll(eventsList.size, pageEvents)
                    }
                }
                regenerateAsNewList(eventsList)
            }
            else -> {}
        }
    }

    private fun regenerateAsNewList(eventsList: List<Event>) {
        // Anko's doAsync runs the task off the calling thread.
        doAsync (task = RegenerateAsNewList(eventsList, this@RemoteNotificationsData))
    }

    private fun getNotificationsResponse(result: NotificationsResult?): NotificationsResult {
        return when (result != null) {
            true -> {
                result
            }
            else -> {
                val errorMsg = context.getString(R.string.something_wrong)
                // A successful response with no body becomes an error result with code -98 and the
                // generic message, so the repository sees a failure rather than null.
                val error = CallError(-98, errorMsg)
                NotificationsResult(0, null, error)
            }
        }
    }
}
