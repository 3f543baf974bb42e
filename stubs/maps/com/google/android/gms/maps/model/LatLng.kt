// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// A geographic point; a data class, so Gson round-trips it as {"latitude":…,"longitude":…}.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
