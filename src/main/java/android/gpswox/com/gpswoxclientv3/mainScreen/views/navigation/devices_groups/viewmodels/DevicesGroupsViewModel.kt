package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.viewmodels

import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The groups tab's devices, from which the add/edit group dialog's list is made: every device, as a copy,
 * ticked when it belongs to the group.
 */
class DevicesGroupsViewModel : ViewModel() {

    private val allDevices = mutableListOf<Device>()

    /** A group made ready for editing; null once the dialog has it. */
    val onMoreGroupClickResult = MutableLiveData<DevicesCallResult?>()

    fun saveAllDevices(groups: List<DevicesCallResult>) {
        allDevices.clear()
        allDevices.addAll(groups.flatMap { it.items })
    }

    fun getAllDevicesDeselected(): List<Device> = allDevices.map { copyOf(it, false) }

    /** Lists every device in [group], its own ones ticked, in the background. */
    fun setOnGroupMoreClickAction(group: DevicesCallResult) {
        val devices = allDevices.toList()
        doAsync {
            val ids = group.items.map { it.id }.toSet()
            group.items = devices.map { copyOf(it, it.id in ids) }
            uiThread { saveData(group) }
        }
    }

    fun saveData(result: DevicesCallResult?) {
        onMoreGroupClickResult.value = result
    }

    private fun copyOf(device: Device, selected: Boolean): Device =
        Gson().fromJson(Gson().toJson(device), Device::class.java).apply { this.selected = selected }
}
