/*
 * Holds the state of the checklist-template screen as three LiveData values: error text, a success
 * flag and the template list. User actions are forwarded to a repository built with this view
 * model. Results come back through the public setters the repository calls, so the repository and
 * this class call into each other. The setters assign LiveData values directly, so they must run
 * on the main thread.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.checklistTemplates

import android.app.Application
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.services.checklist.ChecklistTemplatesResponse
import android.gpswox.com.gpswoxclientv3.models.services.checklist.TemplateData
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.util.ArrayList

class ServiceTemplatesViewModel(
    private val app: Application
) : AndroidViewModel(
    app) {

    private val repo = ServiceTemplatesRepository(viewModel = this, app = app)
    private val errorMsg = MutableLiveData<String>()
    private val successAddEdit = MutableLiveData<Boolean>()
    private val templatesList = MutableLiveData<List<TemplateData>>()

    fun setGlobalError(errorMessage: String?){
        // A null message falls back to the something_wrong string, so observers are never given
        // null from this setter.
        errorMsg.value = errorMessage ?: app.getString(R.string.something_wrong)

    }

    fun observeErrorMessage    () = errorMsg

    fun fetchTemplates() = repo.fetchTemplatesList()

    fun setTemplatesData(body: ChecklistTemplatesResponse) {
        // Newest id first, e.g. ids 2, 9, 4 become 9, 4, 2.
        val sortedList = body.templateData.sortedByDescending { it.id }

        templatesList.value = sortedList
    }

    fun observeTemplatesList() = templatesList


    fun deleteTemplate(template: TemplateData) {
       repo.deleteTemplate(template)
    }

    fun updateAfterDelete(data: TemplateData) {
        val list = templatesList.value?.toMutableList()
        list?.let {
            // minus drops only the first element equal to data; if no list has been loaded yet,
            // the value stays unset.
            val result = it.minus(data)
                templatesList.value = result
        }
    }

    /**
     * The parameter order differs from the repository's, where selectedType comes third; the call
     * maps them by name and position.
     */
    fun updateTemplateData(id: Int,
                           title: String,
                           activitysMap: MutableMap<String, String>,
                           newItems: ArrayList<String>,
                           selectedType: Int) = repo.updateTemplate(id,
        title,
        selectedType,
        activitysMap,
        newItems)

    fun createNewTemplate(title: String,
                          activitysArrayList: ArrayList<String>,
                          selectedType: Int) = repo.addNewTemplate( title,
        selectedType, activitysArrayList)

    fun closeViewAfterSuccess() {
        successAddEdit.value = true
    }

    fun observeSuccess() = successAddEdit

    fun resetDialog() {
        // Setting false lets a later success change the value to true again for observers.
        successAddEdit.value = false
    }


}
