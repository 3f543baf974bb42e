/*
 * Supplies the Google Maps info window for a tapped marker and picks its layout from the type of
 * object stored in the marker's tag. Both adapter callbacks go through the same builder, so
 * getInfoWindow and getInfoContents always return the same result for a given marker. An Event tag
 * gets the notification layout. Device and untyped tags get the basic title layout.
 * GeofenceWithText tags get null.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.geofences.GeofenceWithText
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.utils.custom_props.spannable
import android.gpswox.com.gpswoxclientv3.utils.helpers.NotificationHelper
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * The context is used only to inflate layouts and to hand to NotificationHelper.
 */
class MapInfoViewAdapter(val context: Context) : GoogleMap.InfoWindowAdapter {
    override fun getInfoContents(marker: Marker): View? {
        return getCorrectView(marker)
    }

    /**
     * A non-null view from this callback replaces the whole window, so the map consults
     * getInfoContents only when this returns null, as it does for geofence tags.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return getCorrectView(marker)
    }

    private fun getCorrectView(marker: Marker?): View? {
        val defaultView = View.inflate(context, R.layout.marker_info_basic, null)
        if (marker != null) {
            // Geofence markers get no info window
            return redoneWindowText(marker)
        }
        return defaultView
    }

    private fun redoneWindowText(marker: Marker) : View? {
        // Dispatch is on the runtime type of marker.tag, so a tag that matches none of the three
        // known types, including a null tag, falls through to the basic title layout.
        return when (marker.tag) {
            is Event -> {
                val v = View.inflate(context, R.layout.marker_info_notification, null)
                val event = marker.tag as Event
                val title = spannable { SpannableString(event.name) }
                val text = NotificationHelper.getNotificationDescription(context, event)
                v.findViewById<TextView>(R.id.tvNotificationName).text = title
                v.findViewById<TextView>(R.id.tvNotificationDescription).text = text
                v
            }
            is Device -> {
                val v = View.inflate(context, R.layout.marker_info_basic, null)
                v.findViewById<TextView>(R.id.tvMarkerBasicTitle).text = marker.title
                v
            }
            is GeofenceWithText -> {
                null
            }
            else -> {
                val v = View.inflate(context, R.layout.marker_info_basic, null)
                v.findViewById<TextView>(R.id.tvMarkerBasicTitle).text = marker.title
                v
            }
        }
    }
}
