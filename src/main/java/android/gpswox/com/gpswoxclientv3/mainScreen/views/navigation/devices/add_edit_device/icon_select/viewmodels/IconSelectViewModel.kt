/*
 * Keeps the icon picker's state: the three page fragments, the icon id and arrow colours it opened
 * with, and the LiveData that carry the choices back. On creation it reads the edit-device data
 * from the database off the main thread and fetches it with fetchEditDeviceData only when nothing
 * is stored; either way showEditData marks the selected icons and publishes the colours and icons.
 * The colour setters change arrowSelection in place, and only saveArrowsSelections publishes it.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.viewmodels

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.views.ArrowFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.views.IconsFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.views.RotatingIconsFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.repository.fetchEditDeviceData
import android.gpswox.com.gpswoxclientv3.models.edit_device.ArrowsColorsModel
import android.gpswox.com.gpswoxclientv3.models.edit_device.EditDeviceResponse
import android.gpswox.com.gpswoxclientv3.models.edit_device.IconsDataModel
import android.gpswox.com.gpswoxclientv3.utils.database.AppDatabase
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The icon picker's pages and choices. The icon id and arrow colours the picker opens with are kept
 * apart from the results, which finish the picker.
 */
class IconSelectViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * A LinkedHashMap, so iterating gives the pages in the order Arrow, Rotating, Icon; each
     * fragment is made once, with the view model.
     */
    private val navFragments = MutableLiveData<HashMap<String, Fragment>>(
        linkedMapOf("Arrow" to ArrowFragment(), "Rotating" to RotatingIconsFragment(), "Icon" to IconsFragment())
    )
    fun getNavFragments(): LiveData<HashMap<String, Fragment>> = navFragments

    /**
     * Read only when showEditData runs; changing it afterwards does not re-mark icons already
     * shown.
     */
    private var selectedIconId = 0
    fun setSelectedIconId(id: Int) {
        selectedIconId = id
    }
    fun getSelectedIconId(): Int = selectedIconId

    private var arrowSelection = ArrowsColorsModel()
    private val arrowInfoFromIntent = MutableLiveData<ArrowsColorsModel?>()
    fun observeArrowInfoFromIntent(): LiveData<ArrowsColorsModel?> = arrowInfoFromIntent
    fun setArrowInfo(info: ArrowsColorsModel) {
        // Both hold the same object, so the colour setters below also change the instance
        // arrowInfoFromIntent holds, without notifying its observers.
        arrowSelection = info
        arrowInfoFromIntent.value = info
    }

    fun setDeviceMovingColor(color: String) {
        arrowSelection.icon_moving = color
    }
    fun setDeviceStoppedColor(color: String) {
        arrowSelection.icon_stopped = color
    }
    fun setDeviceEngineIdleColor(color: String) {
        arrowSelection.icon_engine = color
    }
    fun setDeviceOfflineColor(color: String) {
        arrowSelection.icon_offline = color
    }

    private val arrowInfo = MutableLiveData<ArrowsColorsModel>()
    fun observeArrowInfo(): LiveData<ArrowsColorsModel> = arrowInfo
    fun saveArrowsSelections() {
        // Publishes the object itself, not a copy.
        arrowInfo.value = arrowSelection
    }

    private val selectedIconIdForResult = MutableLiveData<HashMap<Int, String>?>()
    fun observeSelectedIconId(): LiveData<HashMap<Int, String>?> = selectedIconIdForResult
    fun setSelectedIconIdForResult(result: HashMap<Int, String>?) {
        selectedIconIdForResult.value = result
    }

    private val colors = MutableLiveData<List<String>>()
    val arrowColorsList: LiveData<List<String>> = colors

    private val iconsInfo = MutableLiveData<IconsDataModel>()
    fun observeIconsInfo(): LiveData<IconsDataModel> = iconsInfo

    init {
        doAsync {
            // Runs on Anko's background thread; only the uiThread block sets LiveData, since
            // setValue off the main thread throws.
            val stored = AppDatabase.getDatabase(app).deviceEditDao().getAllEditData()
            uiThread {
                // A stored result wins; only null leads to a server fetch, which shows its
                // messages as a short toast.
                if (stored != null) showEditData(stored)
                else fetchEditDeviceData(app, { Toast.makeText(app, it, Toast.LENGTH_SHORT).show() }, ::showEditData)
            }
        }
    }

    /** Offers the colours and icons, the one the device has marked as selected. */
    private fun showEditData(data: EditDeviceResponse) {
        data.device_icons.deviceIconsGrouped.run {
            // With selectedIconId 5, only icons with id 5 end up selected, clearing earlier marks.
            icon?.forEach { it.isSelected = it.id == selectedIconId }
            rotating?.forEach { it.isSelected = it.id == selectedIconId }
        }
        colors.value = data.arrow_colors
        iconsInfo.value = data.device_icons
    }
}
