// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// A filled shape on one GoogleMap, a copy of its options; remove() takes it off that map.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polygon internal constructor(private val map: GoogleMap, options: PolygonOptions) {
    val points: List<LatLng> = options.points.toList()
    val strokeColor: Int = options.strokeColor
    val fillColor: Int = options.fillColor
    var isVisible: Boolean = true

    fun remove() = map.removePolygon(this)
}
