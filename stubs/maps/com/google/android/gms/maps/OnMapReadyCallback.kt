// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
