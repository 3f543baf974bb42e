package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.Context
import android.gpswox.com.gpswoxclientv3.login.repository.local.LocalLoginActivityData
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.AppLanguage
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import androidx.core.content.ContextCompat

object OthersHelpers {

    /** The languages the app offers, the chosen one marked; the same list the login screen shows. */
    fun getLanguagesList(context: Context): List<AppLanguage> = LocalLoginActivityData(context).getLanguagesList()

    /** The colour resource of the device's arrow, from the colour the server gives its state. */
    fun getDeviceArrowColor(device: Device): Int = when (device.icon_color) {
        "green" -> R.color.device_green
        "yellow" -> R.color.device_yellow
        "orange" -> R.color.device_orange
        "red" -> R.color.device_red
        "blue" -> R.color.device_blue
        else -> R.color.device_black
    }

    /** The same colour, ready to paint. */
    fun getDeviceStatusColor(context: Context, device: Device): Int = ContextCompat.getColor(context, getDeviceArrowColor(device))
}
