/*
 * Makes the service screen's server calls through NetworkingManager and hands each result to a
 * matching ServicesAddEditViewModel method; every call reports failures through setGlobalError.
 * Saving a service for a checklist template takes two calls, creating the service and then
 * attaching the template to its id, and deleteServiceAfterFallbackClose removes such a service
 * again when the screen closes unsaved.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.services.SaveServiceObject
import android.gpswox.com.gpswoxclientv3.models.services.checklist.Data
import android.gpswox.com.gpswoxclientv3.models.services.checklist.Row
import android.gpswox.com.gpswoxclientv3.models.services.checklist.RowImage
import android.gpswox.com.gpswoxclientv3.models.services.checklist.TemplateData
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.utils.networking.ResultCallback

/** The service form's and the checklists' calls; each result goes back to the view model. */
class ServicesAddEditRepo(private val app: Application, private val viewModel: ServicesAddEditViewModel) {

    /**
     * Builds the shared result handler: onBody gets the parsed result, and failures go to
     * setGlobalError.
     */
    private fun <T> callback(onBody: (T) -> Unit) = ResultCallback(app, viewModel::setGlobalError, onBody)

    /**
     * Used by both saveService and updateService, so create and update send the same nine fields
     * under the same names.
     */
    private fun fields(service: SaveServiceObject): Map<String, Any> = mapOf(
        "device_id" to service.deviceId,
        "name" to service.name,
        "expiration_by" to service.expirationBy,
        "interval" to service.interval,
        "trigger_event_left" to service.triggerEventLeft,
        "last_service" to service.lastService,
        "renew_after_expiration" to service.renewAfterExpiration,
        "email" to service.email,
        "description" to service.description
    )

    fun getChecklistByServiceId(serviceId: Int) {
        NetworkingManager.invoke().getServiceChecklists(serviceId).enqueue(callback { viewModel.setServiceChecklist(it) })
    }

    fun updateService(serviceId: Int, service: SaveServiceObject) {
        NetworkingManager.invoke().updateService(serviceId, fields(service))
            .enqueue(callback { viewModel.savedSuccessfully(service) })
    }

    /** Creates the service; with [addTemplateAfter], an empty one made to hold [template]'s checklist. */
    fun saveService(service: SaveServiceObject, addTemplateAfter: Boolean = false, template: TemplateData? = null) {
        NetworkingManager.invoke().saveService(fields(service)).enqueue(callback {
            // With addTemplateAfter but no template this is an ordinary save. Otherwise the new id
            // goes to the view model first, so a later unsaved close can delete that service, and
            // the template is attached to it.
            if (addTemplateAfter && template != null) {
                viewModel.setServiceIdAfterFallback(it.id)
                addChecklistTemplateToService(it.id, template)
            } else viewModel.savedSuccessfully(service)
        })
    }

    fun getServiceCreationData(deviceId: Int) {
        NetworkingManager.invoke().getServiceCreationData(deviceId).enqueue(callback { viewModel.setServiceCreationData(it) })
    }

    fun signeChecklistRow(checklistId: Int, signature: String) {
        NetworkingManager.invoke().signChecklist(checklistId, signature).enqueue(callback { viewModel.updateServiceChecklist() })
    }

    fun deleteServiceChecklistItem(item: Data) {
        NetworkingManager.invoke().deleteServiceChecklist(item.id).enqueue(callback { viewModel.updateAfterDelete(item) })
    }

    fun addChecklistTemplateToService(serviceId: Int, template: TemplateData) {
        NetworkingManager.invoke().addChecklistTemplateToService(serviceId, template.id)
            .enqueue(callback { viewModel.updateAfterNewServiceChecklistAdd() })
    }

    fun fetchTemplatesList() {
        NetworkingManager.invoke().getTemplatesList().enqueue(callback { viewModel.setTemplatesData(it) })
    }

    fun sendRowCompletedStatus(row: Row) {
        // Sends the completed flag as 1 or 0; a success needs no action, but a failure still
        // reaches setGlobalError.
        NetworkingManager.invoke().sendRowCompletedStatus(row.id, if (row.completed) 1 else 0).enqueue(callback { })
    }

    /** Deletes the service made for a template when the screen closes unsaved; the screen closes either way. */
    fun deleteServiceAfterFallbackClose(serviceId: Int) {
        // Its own handler, so the screen closes after a failed delete too, once the error has been
        // reported.
        NetworkingManager.invoke().deleteServiceFromServer(serviceId).enqueue(ResultCallback(app, {
            viewModel.setGlobalError(it)
            viewModel.closeAfterFallbackDelete()
        }) { viewModel.closeAfterFallbackDelete() })
    }

    fun uploadImage(row: Row, encodedImage: String) {
        NetworkingManager.invoke().uploadRowImage(row.id, encodedImage)
            .enqueue(callback { viewModel.updateRowsAfterUpload(row.copy(image = row.image + it)) })
    }

    fun deleteImage(image: RowImage) {
        NetworkingManager.invoke().deleteRowImage(image.id).enqueue(callback { viewModel.updateImagesListeAfterDelete(image) })
    }
}
