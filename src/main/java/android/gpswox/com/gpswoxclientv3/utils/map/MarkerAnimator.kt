/*
 * Slides a map marker to a new position by blending latitude and longitude linearly, once per
 * animation frame.
 */
package android.gpswox.com.gpswoxclientv3.utils.map

import android.animation.ValueAnimator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

object MarkerAnimator {

    /** Moves the marker in a straight line from where it is to [finalPosition] over [duration] ms. */
    fun animateMarkerTo(marker: Marker, finalPosition: LatLng, duration: Int) {
        // The start is read once, so every frame blends the same two ends: at fraction 0.25 the
        // marker sits a quarter of the way along.
        val start = marker.position
        ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration.toLong()
            addUpdateListener {
                val t = it.animatedFraction.toDouble()
                marker.position = LatLng(
                    start.latitude + (finalPosition.latitude - start.latitude) * t,
                    start.longitude + (finalPosition.longitude - start.longitude) * t
                )
            }
            start()
        }
    }
}
