/*
 * Holds the state of the add-task screen: one AddTaskItem edited in place, and LiveData that the
 * screen observes for devices, priorities, errors and the saved task. Each load or save goes
 * through TasksRepository, whose error callback posts to errorMessage.
 */
package com.gpswox.android.Tasks.addTask

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks.TasksRepository
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.tasks.AddTaskItem
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskPriority
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** The new task that AddTaskActivity fills in, with the devices and priorities it is picked from. */
class AddTaskViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Failures of every request made through this repository land in errorMessage.
     */
    private val repo = TasksRepository(app) { errorMessage.value = it }

    /**
     * A single mutable object that the screen fills field by field; saveTask sends it as it
     * stands.
     */
    val addTaskItem = AddTaskItem()

    private val errorMessage = MutableLiveData<String>()
    fun observeErrorMessage(): MutableLiveData<String> = errorMessage

    private val devicesList = MutableLiveData<List<Device>>()
    fun observeDevicesList(): MutableLiveData<List<Device>> = devicesList

    private val taskPriorities = MutableLiveData<List<TaskPriority>>()
    fun observeTaskPriorities(): MutableLiveData<List<TaskPriority>> = taskPriorities

    private val saveObject = MutableLiveData<AddTaskItem>()
    /** The task once the server has created it. */
    fun observeSaveObject(): MutableLiveData<AddTaskItem> = saveObject

    fun getDevicesList() {
        repo.getDevices { devicesList.value = it }
    }

    fun getTaskPriorities() {
        repo.getTaskPriorities { taskPriorities.value = it }
    }

    fun saveTask() {
        // On success, saveObject receives this same addTaskItem instance, not a copy from the
        // server.
        repo.addTask(addTaskItem) { saveObject.value = addTaskItem }
    }
}
