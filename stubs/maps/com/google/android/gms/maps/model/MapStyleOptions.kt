// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// A map style: the JSON text read from a raw resource.
package com.google.android.gms.maps.model

import android.content.Context

class MapStyleOptions private constructor(val json: String) {
    companion object {
        /** Reads the raw resource; a missing resource throws Resources.NotFoundException. */
        fun loadRawResourceStyle(context: Context, resourceId: Int): MapStyleOptions =
            MapStyleOptions(context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() })
    }
}
