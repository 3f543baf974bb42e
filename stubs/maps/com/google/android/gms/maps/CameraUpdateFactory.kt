// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// GoogleMap clamps the zoom these give to its own limits.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

object CameraUpdateFactory {
    /** A null latLng throws NullPointerException. */
    fun newLatLngZoom(latLng: LatLng?, zoom: Float): CameraUpdate {
        val target = latLng!!
        return CameraUpdate { CameraPosition(target, zoom) }
    }

    /**
     * Centres on the bounds and takes the largest zoom at which they fit a width x height pixel
     * view less padding on each side, with 256-pixel Mercator tiles.
     */
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int): CameraUpdate {
        val w = (width - 2 * padding).coerceAtLeast(1)
        val h = (height - 2 * padding).coerceAtLeast(1)
        val lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0
        val latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * PI)
        val zoomLng = if (lngFraction > 0) log2(w / 256.0 / lngFraction) else Double.MAX_VALUE
        val zoomLat = if (latFraction > 0) log2(h / 256.0 / latFraction) else Double.MAX_VALUE
        val zoom = min(zoomLng, zoomLat).coerceAtMost(Float.MAX_VALUE.toDouble()).toFloat()
        val center = bounds.center
        return CameraUpdate { CameraPosition(center, zoom) }
    }

    fun zoomIn(): CameraUpdate = CameraUpdate { CameraPosition(it.target, it.zoom + 1) }

    fun zoomOut(): CameraUpdate = CameraUpdate { CameraPosition(it.target, it.zoom - 1) }

    private fun mercatorY(latitude: Double): Double {
        val radians = Math.toRadians(latitude.coerceIn(-85.0, 85.0))
        return ln(tan(PI / 4 + radians / 2))
    }
}
