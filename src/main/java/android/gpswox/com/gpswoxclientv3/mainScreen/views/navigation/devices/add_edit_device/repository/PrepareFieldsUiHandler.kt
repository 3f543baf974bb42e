package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.repository

import android.app.Application
import android.content.Context
import android.gpswox.com.gpswoxclientv3.models.edit_device.EditDeviceResponse
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.utils.networking.ResultCallback
import org.jetbrains.anko.doAsync

/**
 * Gives [repository] the form's lists and lets the form be saved. With nothing stored yet, the data
 * comes from the server first.
 */
fun AddEditObjectsRepository.prepareFieldsUiHandler(
    editDeviceResponse: EditDeviceResponse?,
    repository: AddEditObjectsRepository
) {
    if (editDeviceResponse == null) {
        fetchEditDeviceData(viewModel.getApplication<Application>(), viewModel::setErrorMessage) {
            prepareFieldsUiHandler(it, repository)
        }
        return
    }
    repository.setMeasurnaments(editDeviceResponse.device_fuel_measurements)
    repository.setObjectGroups(editDeviceResponse.device_groups)
    repository.setTimezones(editDeviceResponse.timezones)
    viewModel.setSaveButtonStatus(true)
}

/** Fetches what the add/edit device form offers and stores it for the next form. */
fun fetchEditDeviceData(context: Context, onError: (String) -> Unit, onData: (EditDeviceResponse) -> Unit) {
    NetworkingManager.invoke().getEditDeviceData().enqueue(ResultCallback(context, onError) { response ->
        context.doAsync { AppDatabase.getDatabase(context).deviceEditDao().insertEditDeviceResponse(response) }
        onData(response)
    })
}
