/*
 * Wraps the task requests of the task list and the add-task screen: each call is enqueued and its
 * body handed to the caller's function, with every error going to onError.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.tasks.AddTaskItem
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskPriority
import android.gpswox.com.gpswoxclientv3.models.tasks.TasksResponse
import android.gpswox.com.gpswoxclientv3.models.tasks.responses.wrap
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.utils.networking.ResultCallback

/** The task calls of the task list and the add-task screen; every error goes to [onError]. */
class TasksRepository(private val app: Application, private val onError: (String) -> Unit) {

    /**
     * All calls share app and onError; only the body handler differs.
     */
    private fun <T> callback(onBody: (T) -> Unit) = ResultCallback(app, onError, onBody)

    /**
     * Each call fetches only the page asked for, with the title and invoice number filters passed
     * as given.
     */
    fun getTasks(page: Int, title: String, invoiceNumber: String, onPage: (TasksResponse) -> Unit) {
        NetworkingManager.invoke().getTasks(page, title, invoiceNumber).enqueue(callback(onPage))
    }

    fun getDevices(onDevices: (List<Device>) -> Unit) {
        // The reply comes as groups; their items are joined into one flat list of devices, with
        // the group order kept.
        NetworkingManager.invoke().getDevices().enqueue(callback { groups -> onDevices(groups.flatMap { it.items }) })
    }

    fun getTaskPriorities(onPriorities: (List<TaskPriority>) -> Unit) {
        NetworkingManager.invoke().getTaskPriorities().enqueue(callback(onPriorities))
    }

    /** Sends every field of the task, as wrap() lists them. */
    fun addTask(task: AddTaskItem, onSaved: () -> Unit) {
        // Only success runs onSaved; the reply's body is dropped.
        NetworkingManager.invoke().addTask(wrap(task)).enqueue(callback { onSaved() })
    }
}
