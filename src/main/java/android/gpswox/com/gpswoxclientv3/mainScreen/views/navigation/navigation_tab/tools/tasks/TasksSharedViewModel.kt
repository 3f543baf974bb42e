package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskData
import android.gpswox.com.gpswoxclientv3.models.tasks.TasksResponse
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** The task list, loaded a page at a time, with the title and invoice number it is filtered by. */
class TasksSharedViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = TasksRepository(app, ::onError)

    private val errorMessage = MutableLiveData<String>()
    fun observeErrorMessage(): MutableLiveData<String> = errorMessage

    private val allTasks = MutableLiveData<List<TaskData>>()
    fun observerAllTaskList(): MutableLiveData<List<TaskData>> = allTasks

    private val loaded = mutableListOf<TaskData>()
    private var nextPage = 1
    private var lastPage = 1
    private var loading = false
    private var title = ""
    private var invoiceNumber = ""

    fun isLoading(): Boolean = loading

    /** Loads the next page, if there is one, and adds it to the list. */
    fun getAllTasks() {
        if (loading || nextPage > lastPage) return
        loading = true
        repo.getTasks(nextPage, title, invoiceNumber, ::onPage)
    }

    /** Starts again from the first page, showing only the tasks that match. */
    fun getFilteredTasks(title: String, invoiceNumber: String) {
        this.title = title
        this.invoiceNumber = invoiceNumber
        loaded.clear()
        nextPage = 1
        lastPage = 1
        loading = false
        getAllTasks()
    }

    private fun onPage(page: TasksResponse) {
        loading = false
        loaded.addAll(page.data)
        nextPage = page.current_page + 1
        lastPage = page.last_page
        allTasks.value = loaded.toList()
    }

    private fun onError(message: String) {
        loading = false
        errorMessage.value = message
    }
}
