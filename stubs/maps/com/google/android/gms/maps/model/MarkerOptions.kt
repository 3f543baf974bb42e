// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// Builder for GoogleMap.addMarker; each setter returns this.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }
    fun title(title: String?): MarkerOptions = apply { this.title = title }
    fun snippet(snippet: String?): MarkerOptions = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }
}
