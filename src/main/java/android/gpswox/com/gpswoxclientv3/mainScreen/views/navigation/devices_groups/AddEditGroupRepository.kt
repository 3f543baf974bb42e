package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups

import android.gpswox.com.gpswoxclientv3.base.MainApplication
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.viewmodels.SaveEditDevicesGroupsFragmentDialogViewModel
import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingManager
import android.gpswox.com.gpswoxclientv3.utils.networking.ResultCallback

/** Saves a device group on the server: the view model's id and title, and the devices ticked in the list shown. */
class AddEditGroupRepository(private val viewModel: SaveEditDevicesGroupsFragmentDialogViewModel) {

    private val lastSavedList = mutableListOf<Device>()

    fun setLastSavedList(items: List<Device>) {
        lastSavedList.clear()
        lastSavedList.addAll(items)
    }

    fun getLastSavedListIds(): List<Int> = lastSavedList.filter { it.selected }.map { it.id }

    fun createGroup() {
        NetworkingManager.invoke().addDevicesGroup(viewModel.getGroupTitle(), getLastSavedListIds()).enqueue(callback())
    }

    fun updateGroup() {
        NetworkingManager.invoke().editDevicesGroup(viewModel.getGroupId(), viewModel.getGroupTitle(), getLastSavedListIds())
            .enqueue(callback())
    }

    /** Once saved, the devices and their groups need loading again. */
    private fun callback() = ResultCallback<SuccessResponse>(
        MainApplication().mMainApplicationInstance(), viewModel::notifyViewAboutError
    ) { viewModel.setDevicesRecallStatus(true) }
}
