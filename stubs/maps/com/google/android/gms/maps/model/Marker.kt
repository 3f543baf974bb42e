// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// A marker on one GoogleMap; remove() takes it off that map.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = requireNotNull(options.position) { "MarkerOptions has no position" }
    val title: String? = options.title
    val snippet: String? = options.snippet
    val icon: BitmapDescriptor? = options.icon
    var tag: Any? = null
    var isVisible: Boolean = true

    fun showInfoWindow() = map.showInfoWindow(this)

    fun hideInfoWindow() = map.hideInfoWindow(this)

    fun remove() = map.removeMarker(this)
}
