package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import androidx.navigation.NavOptions
import androidx.navigation.Navigation

/**
 * Loads the stored device with [deviceId] into the form; call it off the main thread. A device
 * that is not stored leaves the form empty.
 */
class AddEditObjectCheckIfNeedEditTask(
    private val deviceId: String,
    private val activity: AddEditObjectActivity
) {
    fun execute() {
        val device = deviceId.toIntOrNull()?.let {
            AppDatabase.getDatabase(activity).devicesDao().getDeviceById(it)
        } ?: return
        activity.runOnUiThread {
            activity.sharedViewModel.setEditingDevice(device)
            // The tab on screen was filled before the device arrived: show it again with its values.
            val navController = Navigation.findNavController(activity, R.id.mainNavigationFragmentHost)
            navController.currentDestination?.id?.let {
                navController.navigate(it, null, NavOptions.Builder().setPopUpTo(it, true).build())
            }
        }
    }
}
