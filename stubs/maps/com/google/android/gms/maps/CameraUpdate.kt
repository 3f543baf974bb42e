// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// A camera change: a function from the current camera position to the new one.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(internal val transform: (CameraPosition) -> CameraPosition)
