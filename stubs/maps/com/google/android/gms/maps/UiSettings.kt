// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// The map's UI flags, kept as set.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isCompassEnabled: Boolean = true
    var isMapToolbarEnabled: Boolean = true
}
