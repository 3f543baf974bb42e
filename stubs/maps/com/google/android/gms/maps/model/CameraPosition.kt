// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// Where the camera looks: a target and a zoom level.
package com.google.android.gms.maps.model

class CameraPosition internal constructor(val target: LatLng, val zoom: Float) {
    override fun toString() = "CameraPosition(target=$target, zoom=$zoom)"
}
