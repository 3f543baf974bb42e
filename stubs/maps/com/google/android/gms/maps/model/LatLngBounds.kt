// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// The smallest box that holds every point given to Builder.include (no wrapping at 180°).
package com.google.android.gms.maps.model

class LatLngBounds internal constructor(internal val southwest: LatLng, internal val northeast: LatLng) {

    internal val center: LatLng
        get() = LatLng(
            (southwest.latitude + northeast.latitude) / 2,
            (southwest.longitude + northeast.longitude) / 2
        )

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder {
            points.add(point)
            return this
        }

        /** Throws IllegalStateException when nothing was included, as the SDK does. */
        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
            )
        }
    }
}
