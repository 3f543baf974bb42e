// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// A line on one GoogleMap, a copy of its options; remove() takes it off that map.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline internal constructor(private val map: GoogleMap, options: PolylineOptions) {
    val points: List<LatLng> = options.points.toList()
    val width: Float = options.width
    val color: Int = options.color

    fun remove() = map.removePolyline(this)
}
