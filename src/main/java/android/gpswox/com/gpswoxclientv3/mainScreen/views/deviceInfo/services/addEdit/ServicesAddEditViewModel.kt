/*
 * Holds the state of the add/edit service screen and its checklist, passes user actions to
 * ServicesAddEditRepo, and publishes results through LiveData. The repo receives this instance,
 * and the public setters write incoming results into the fields that the screens observe.
 * serviceId drives most decisions: 0 means nothing is stored yet, so saving creates a service and
 * adding a template first creates one. deviceId has to be set before any save or creation-data
 * request, because it is copied into each of them.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit

import android.app.Application
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.services.Data
import android.gpswox.com.gpswoxclientv3.models.services.SaveServiceObject
import android.gpswox.com.gpswoxclientv3.models.services.ServiceCreationDataResponse
import android.gpswox.com.gpswoxclientv3.models.services.checklist.ChecklistTemplatesResponse
import android.gpswox.com.gpswoxclientv3.models.services.checklist.Row
import android.gpswox.com.gpswoxclientv3.models.services.checklist.RowImage
import android.gpswox.com.gpswoxclientv3.models.services.checklist.ServiceChecklistResponse
import android.gpswox.com.gpswoxclientv3.models.services.checklist.TemplateData
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class ServicesAddEditViewModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * Stays 0 until setDeviceId runs. Every save object is overwritten with this value.
     */
    private var deviceId: Int = 0
    /**
     * 0 means no stored service, and any other value makes saves update that service.
     */
    var serviceId: Int = 0
    var updateAllChecklist =  MutableLiveData<Int>()
    /**
     * Gets this view model so it can push results back through the setters.
     */
    private val repo = ServicesAddEditRepo(app, this)
    private val existingData = MutableLiveData<Data?>()
    private val serviceCreationData = MutableLiveData<ServiceCreationDataResponse>()
    private val serviceChecklist = MutableLiveData<ServiceChecklistResponse?>()
    private val templatesList = MutableLiveData<ChecklistTemplatesResponse>()
    private val errorMessage :MutableLiveData<String> = MutableLiveData()
    /**
     * Emits Unit to ask observers to validate their input and submit.
     */
    private val validate = MutableLiveData<Unit>()

    val saveIconStatus = MutableLiveData<Boolean>()
    val close = MutableLiveData<Unit>()

    private val updateAfterChecklistTemplateAdd = MutableLiveData<Unit>()
    private val saved = MutableLiveData<Unit>()

    val uploadedRow = MutableLiveData<Row>()

    val closeAfterSigne = MutableLiveData<Boolean>()

    val dissmiser  = MutableLiveData<Int>()


    var deletedImage : MutableLiveData<RowImage> = MutableLiveData()
    var updatedRowAfeterDelete : MutableLiveData<Row> = MutableLiveData()


    /**
     * Also adopts the service id and requests that service's checklist.
     */
    fun setExistingServiceData(data: Data) {
        existingData.value = data
        serviceId = data.id
        getCheckListByService(data.id)
    }

    /**
     * Keeps the current serviceId rather than the id in data. After a fallback creation, serviceId
     * 42 replaces data id 0, so the activity's leave check no longer deletes it.
     */
    fun setDataBeforeNavigating(data: Data){
        existingData.value = data.copy(id = serviceId)
    }

    fun observeExistingData(): MutableLiveData<Data?> = existingData

    private fun getCheckListByService(id: Int) {
        repo.getChecklistByServiceId(id)
    }

    fun setGlobalError(errorMessage: String?) {
        // A null message becomes the generic error string.
        this.errorMessage.value = errorMessage ?: app.getString(R.string.something_wrong)
    }

    fun observeErrorMessage(): MutableLiveData<String> {
        return errorMessage
    }

    fun validateBeforeSend() {
        validate.value = Unit
    }

    fun observeValidator(): MutableLiveData<Unit> {
        return validate
    }

    /**
     * A nonzero serviceId updates that service, and 0 creates a new one. Both paths stamp deviceId
     * onto the object.
     */
    fun saveAndSend(saveServiceObject: SaveServiceObject) {
        if (serviceId!= 0){
            repo.updateService(serviceId, saveServiceObject.copy(deviceId = deviceId))
        }else repo.saveService(saveServiceObject.copy(deviceId = deviceId))
    }


    fun savedSuccessfully(service: SaveServiceObject) {
        saved.value = Unit
    }

    fun observeSuccessSave(): MutableLiveData<Unit> {
        return saved
    }

    fun getServiceCreationData(){
        repo.getServiceCreationData(deviceId)
    }

    fun setServiceCreationData(item: ServiceCreationDataResponse) {
        serviceCreationData.value = item
    }

    fun observeServiceCreationData():MutableLiveData<ServiceCreationDataResponse>{
        return serviceCreationData
    }

    fun setDeviceId(id: Int) {
        this.deviceId = id
    }

    fun setServiceChecklist(body: ServiceChecklistResponse) {
        serviceChecklist.value = body
    }

    fun setChecklistNull() {
        serviceChecklist.value = null
    }

    fun observeServiceChecklist(): MutableLiveData<ServiceChecklistResponse?> {
        return serviceChecklist
    }

    fun signeChecklistRow(id: Int, signe: String) {
        repo.signeChecklistRow(id, signe)
    }

    fun deleteServiceChecklistItem(item: android.gpswox.com.gpswoxclientv3.models.services.checklist.Data) {
        repo.deleteServiceChecklistItem(item)
    }

    /**
     * With no stored service yet, a service is created first and the template is passed along to
     * be attached.
     */
    fun addSelectedTemplate(selected: TemplateData) {
        if (serviceId != 0)repo.addChecklistTemplateToService(serviceId, selected)
        else createServiceThanAdd(selected)
    }

    private fun createServiceThanAdd(selectedTemplate: TemplateData) {
        // A save object holding only the device id, with the flag and template telling the repo
        // this is a fallback creation.
        repo.saveService(SaveServiceObject(deviceId), true, selectedTemplate)
    }

    fun fetchTemplatesList() {
        repo.fetchTemplatesList()
    }

    fun setTemplatesData(body: ChecklistTemplatesResponse) {
        templatesList.value = body
    }

    fun observeTemplatesList(): MutableLiveData<ChecklistTemplatesResponse> {
        return templatesList
    }

    /**
     * Removes the deleted item from a mutable copy of the current checklist data and stores that
     * copy back into the same response. With no loaded checklist, null is re-published.
     */
    fun updateAfterDelete(deletedRow: android.gpswox.com.gpswoxclientv3.models.services.checklist.Data) {
        val body = serviceChecklist.value
        (body?.data?.toMutableList())?.apply {
            remove(deletedRow)
            sortedByDescending { it.name }
            body.data = this
        }
        // Reassigning, even with the same object, notifies observers of the change.
        serviceChecklist.value = body
    }

    fun updateAfterNewServiceChecklistAdd() {
        updateAfterChecklistTemplateAdd.value = Unit
    }

    fun obserbeUpdateAfterNewServiceChecklistAdd(): MutableLiveData<Unit> {
        return updateAfterChecklistTemplateAdd
    }


    /**
     * Reloads the checklist for whatever serviceId is current, including one set after a fallback
     * creation.
     */
    fun updateServiceChecklist(){
        repo.getChecklistByServiceId(serviceId)
    }

    fun sendRowCompletedStatus(row: Row) {
        repo.sendRowCompletedStatus(row)
    }

    /**
     * Makes later saves update the fallback-created service rather than create another.
     */
    fun setServiceIdAfterFallback(id: Int) {
        serviceId = id
    }

    fun deleteServiceAfterFallbackClose(serviceId: Int){
        repo.deleteServiceAfterFallbackClose(serviceId)
    }

    /**
     * Triggers the close observer that the activity registers in leave.
     */
    fun closeAfterFallbackDelete() {
        close.value = Unit
    }

    /**
     * Uses the same inverted meaning as the activity: true hides the save button.
     */
    fun hideSaveIcon() {
        saveIconStatus.value = true
    }

    fun showSaveIcon() {
        saveIconStatus.value = false
    }

    fun uploadImage(row: Row, encodedImage: String) {
        repo.uploadImage(row, encodedImage)
    }

    fun updateRowsAfterUpload(copy: Row) {
        uploadedRow.value = copy
    }

    fun closeAfterSigne() {
        closeAfterSigne.value = true
    }

    fun deletePhoto(image: RowImage) {
        repo.deleteImage(image)
    }

    fun updateImagesListeAfterDelete(image: RowImage) {
        deletedImage.value = image
    }

    /**
     * Null rows are ignored, so observers only ever receive a real row.
     */
    fun updateRowsList(copy: Row?) {
        if (copy != null) {
            updatedRowAfeterDelete.value = copy
        }

    }



}
