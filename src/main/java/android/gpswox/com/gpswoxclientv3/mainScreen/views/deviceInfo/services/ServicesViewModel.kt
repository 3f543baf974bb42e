/*
 * Holds the services list and the latest error as LiveData for the activity, and owns a repository
 * that writes results back into it.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.services.Data

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class ServicesViewModel(app: Application) : AndroidViewModel(app) {
    private val repo: ServicesRepository = ServicesRepository(app, this)

    private val errorMessage = MutableLiveData<String>()
    /**
     * A null message is published as is, so observers may receive null.
     */
    fun setGlobalError(message: String?) {
        errorMessage.value = message
    }
    fun observeErrorMessage(): MutableLiveData<String> = errorMessage

    private val servicesMutableList = MutableLiveData<List<Data>>()
    var deviceId = 0
    fun fetchServices(deviceId: Int) {
        this.deviceId = deviceId
        repo.fetchServices(deviceId)
    }
    fun setServices(data: List<Data>) {
        // Orders the list by name, descending: names A, C, B become C, B, A.
        servicesMutableList.value = data.sortedByDescending { item -> item.name }.toMutableList()
    }
    fun observeServicesList(): MutableLiveData<List<Data>> = servicesMutableList

    fun deleteService(selectedService: Data) {
        repo.deleteService(selectedService)
    }
    fun updateListAfterDelete(selectedService: Data) {
        // Copies the current list, removes the first equal entry and publishes the copy as a new
        // value. If no list has been loaded yet, nothing happens.
        servicesMutableList.value?.toMutableList()?.let {
            it.remove(selectedService)
            it.sortedByDescending { item -> item.name }
            servicesMutableList.value = it
        }
    }
}
