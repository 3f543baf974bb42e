/*
 * Holds the device list for the save/edit group dialog and releases it page by page. The incoming
 * list is split into chunks of 100. Each shown chunk is appended to a running display list, and
 * that whole list is published through paginatedList and handed to the repository. nextPage marks
 * the next chunk and advances on every publish, so setIncomesDevicesList must run before
 * paginateList. Group id and title are plain fields set by the caller, and saveGroup chooses
 * update or create from the dialog's tag.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.viewmodels

import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.AddEditGroupRepository
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SaveEditDevicesGroupsFragmentDialogViewModel : ViewModel() {

    private val repository = AddEditGroupRepository(this)
    private val allDevicesList = MutableLiveData<MutableList<Device>>()
    val paginatedList = MutableLiveData<MutableList<Device>>()
    /**
     * Built only from the first non-empty list; any list passed in later reuses these chunks.
     */
    private var listChunks: List<List<Device>>? = null
    private var allListSize: Int = 0
    private var nextPage: Int = 0
    val devicesRecallNeeded = MutableLiveData<Boolean>()
    private val errorMessage = MutableLiveData<String>()
    private val displayListItems = ArrayList<Device>()
    private val lastSavedListItems = ArrayList<Device>()

    init {
        devicesRecallNeeded.value = false
    }

    fun setDevicesRecallStatus(status: Boolean){
        devicesRecallNeeded.value = status
    }

    fun setIncomesDevicesList(items: MutableList<Device>){
        allDevicesList.value = items.toMutableList()
        paginateAllList(allDevicesList.value)
    }

    // Splits the devices into pages of 100 once and shows the current page
    private fun paginateAllList(items: MutableList<Device>?){
        if(items!=null && items.size>0) {
            if (listChunks == null) {
                listChunks = items.chunked(100)
                allListSize = listChunks!!.size
            }
        }
        // An empty list gives no chunks, so no page is shown.
        if (listChunks == null) return
        if(allListSize<=1){
            setPaginatedList(listChunks!![0].toMutableList())
        }else {
            setPaginatedList(listChunks!![nextPage].toMutableList())
        }
    }

    /**
     * Shows the chunk at nextPage. For example, 250 devices give chunks of 100, 100 and 50: after
     * the list is set, the first call grows the display to 200, the next to 250, and then nextPage
     * is 3 and only the end is logged. Before any list is set, allListSize is 0, so nothing is
     * shown.
     */
    fun paginateList(){
        if(allListSize>nextPage) {
            Log.e("chunked", "chunked list current page: " + nextPage + ", all size " + allListSize)
            setPaginatedList(listChunks!![nextPage].toMutableList())
        }else{
            Log.e("chunked", "chunked list ended")
        }
    }

    /**
     * Publishes a new ArrayList copy, so observers get a fresh list object rather than the
     * accumulating one.
     */
    private fun setPaginatedList(newList: MutableList<Device>){
        val list = ArrayList<Device>()
        displayListItems.addAll(newList)
        list.addAll(displayListItems)
        paginatedList.value = list
        setLastSavedList(list)

        nextPage++
    }

    fun getDisplayList() = displayListItems


    private fun setLastSavedList(items: List<Device>){
        repository.setLastSavedList(items)
    }

    fun getLastSavedList() = lastSavedListItems


    private var groupId : Int = 0
    private var groupTitle: String = ""

    fun setGroupTitle(title: String){
        groupTitle = title
    }

    fun setGroupId(id: Int){groupId = id}

    fun getGroupTitle() = groupTitle

    fun getGroupId() = groupId

    fun getLastSavedListIDS() = repository.getLastSavedListIds()

    /**
     * Only the two tags used by DevicesGroupsFragment choose an action; any other tag saves
     * nothing.
     */
    fun saveGroup(selectedTag: String) {

        if(selectedTag == "devices_groups_edit_existing")
            repository.updateGroup()
        else if(selectedTag == "devices_groups_create_new")
            repository.createGroup()
    }

    fun notifyViewAboutError(message: String?){
        errorMessage.value = message
    }

    fun getErrorMessageObserver() = errorMessage

}
