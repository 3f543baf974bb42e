/*
 * Turns a colour resource id into its colour int through ContextCompat, for any Context.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.fragments

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun Context.colorFromRes(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)
