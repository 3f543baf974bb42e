// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// Builder for GoogleMap.addPolyline; each setter returns this.
package com.google.android.gms.maps.model

import android.graphics.Color

class PolylineOptions {
    private val pointList = mutableListOf<LatLng>()
    val points: List<LatLng> get() = pointList
    var width: Float = 10f
        private set
    var color: Int = Color.BLACK
        private set

    fun add(point: LatLng): PolylineOptions = apply { pointList.add(point) }
    fun width(width: Float): PolylineOptions = apply { this.width = width }
    fun color(color: Int): PolylineOptions = apply { this.color = color }
}
