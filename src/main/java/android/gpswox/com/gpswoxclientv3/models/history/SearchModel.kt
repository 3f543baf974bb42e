package android.gpswox.com.gpswoxclientv3.models.history

import android.gpswox.com.gpswoxclientv3.models.devices.Device
import ir.mirrajabi.searchdialog.core.Searchable

/** A device in the device search dialog, found by its name. */
class SearchModel(val device: Device) : Searchable {
    override fun getTitle(): String = device.name.orEmpty()
}
