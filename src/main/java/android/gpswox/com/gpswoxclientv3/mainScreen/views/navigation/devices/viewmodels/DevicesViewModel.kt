/*
 * Holds the devices screen state: the current devices call result, a flat device list, a chunked
 * list for paging, and LiveData for error and success outcomes. Activation changes go out through
 * DeviceRepository, which calls setErrorMessage or setSuccessInfo back on this instance when the
 * request ends.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.viewmodels

import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.ArrayList

class DevicesViewModel : ViewModel() {

    /**
     * Passing this creates a two-way link: the repository's callbacks write into errorMessage and
     * successInfo by setting value, which LiveData requires on the main thread. Retrofit's enqueue
     * callbacks run there on Android.
     */
    private val devicesRepository = DeviceRepository(this)

    private val errorMessage: MutableLiveData<String> = MutableLiveData()

    private val successInfo: MutableLiveData<Device> = MutableLiveData()

    private var devCallResult: DevicesCallResult = DevicesCallResult()

    private val devicesList: MutableList<Device> = mutableListOf()

    /**
     * A null argument is ignored, and the previous result and list are kept.
     */
    fun setCurrentDevicesGroup(devCall: DevicesCallResult?) {
        if (devCall != null) {
            devCallResult = devCall
            setDevicesList(devCallResult.items.toMutableList())
        }
    }

    fun getCurrentDevicesGroup(): DevicesCallResult {
        return devCallResult
    }

    /**
     * Clears and refills the list in place, so the contents are fully replaced rather than merged.
     */
    fun setDevicesList(devices: List<Device>) {
        devicesList.clear()
        devicesList.addAll(devices)
    }

    /**
     * Returns a copy, so a later setDevicesList does not change what callers already hold.
     */
    fun getDevicesList() : List<Device> {
        return devicesList.toList()
    }

    fun changeDeviceActivation(deviceCheck: Device) {
        devicesRepository.changeDeviceActiveStatus(deviceCheck)
    }

    fun setErrorMessage(message: String) {
        errorMessage.value = message
    }

    fun errorMessageObserver(): MutableLiveData<String> {
        return errorMessage
    }

    fun setSuccessInfo(device: Device) {
        successInfo.value = device
    }

    fun successObserver(): MutableLiveData<Device> {
        return successInfo
    }

    /**
     * Stays null until setChunkedList is called; getNewChunkedList then returns an empty list.
     */
    private var chunkedList: List<List<Device>>? = null

    private var chunkedListPart = 0

    fun setChunkedList(chunkedList: List<List<Device>>) {
        this.chunkedList = chunkedList
    }

    fun setSelectedChunkedListPart(position: Int) {
        chunkedListPart= position
    }

    fun getChunkedList() = chunkedList

    /**
     * Returns every chunk from 0 up to position concatenated, so each call gives the accumulated
     * list rather than a single chunk. For example, with chunk sizes 10, 10 and 5, position 1
     * gives 20 devices.
     */
    fun getNewChunkedList(position: Int): List<Device> {

        Log.e("listPart", "newPart add")

        val newList = mutableListOf<Device>()

        // A negative position or one at or past the chunk count gives an empty list. With
        // chunkedList null, the range becomes 0..-1, which is empty.
        if (position in 0..(chunkedList?.size ?: 0) - 1) {
            for (index in 0..position) {
                val devicesList = chunkedList?.get(index)
                if (devicesList != null) {
                    newList.addAll(devicesList)
                }
            }
        }

        Log.e("listPart", "newlist size ${newList.size}")

        return newList
    }

    fun getChunkedListPosition() : Int {
        return chunkedListPart
    }

    /**
     * Builds a new list of new Device objects, but their fields point to the same values as the
     * originals, such as the sensors lists and device_data.
     */
    fun getAsNewList(items: MutableList<Device>): MutableList<Device> {
        val newList: MutableList<Device> =
            ArrayList()
        for (dev in items) {
            newList.add(getAsNewDevice(dev))
        }
        return newList
    }

    private fun getAsNewDevice(dev: Device): Device {
        val device = Device()

        device.name = dev.name
        device.id = dev.id
        // For tail, sensors and services, a null source leaves the fresh Device's own initial
        // value rather than copying the null.
        if (dev.tail != null) {
            device.tail = dev.tail
        }
        if (dev.sensors != null) {
            device.sensors = dev.sensors
        }
        device.icon_colors = dev.icon_colors
        device.driver_data = dev.driver_data
        if (dev.services != null) {
            device.services = dev.services
        }
        device.address = dev.address
        device.altitude = dev.altitude
        device.course = dev.course
        device.device_data = dev.device_data
        device.distance_unit_hour = dev.distance_unit_hour
        device.engine_status = dev.engine_status
        device.iconBitmapDescriptor = dev.iconBitmapDescriptor
        device.lat = dev.lat
        device.lng = dev.lng
        device.online = dev.online
        device.polyline = dev.polyline
        device.polylineOptions = dev.polylineOptions
        device.power = dev.power
        device.protocol = dev.protocol
        device.selected = dev.selected
        device.speed = dev.speed
        device.stop_duration = dev.stop_duration
        device.time = dev.time
        device.timestamp = dev.timestamp
        device.unit_of_altitude = dev.unit_of_altitude
        device.unit_of_capacity = dev.unit_of_capacity
        device.unit_of_distance = dev.unit_of_distance
        return device
    }
}
