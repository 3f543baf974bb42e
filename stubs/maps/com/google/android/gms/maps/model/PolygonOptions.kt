// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// Builder for GoogleMap.addPolygon; each setter returns this.
package com.google.android.gms.maps.model

import android.graphics.Color

class PolygonOptions {
    private val pointList = mutableListOf<LatLng>()
    val points: List<LatLng> get() = pointList
    var strokeColor: Int = Color.BLACK
        private set
    var fillColor: Int = Color.TRANSPARENT
        private set

    fun addAll(points: Iterable<LatLng>): PolygonOptions = apply { pointList.addAll(points) }
    fun strokeColor(color: Int): PolygonOptions = apply { strokeColor = color }
    fun fillColor(color: Int): PolygonOptions = apply { fillColor = color }
}
