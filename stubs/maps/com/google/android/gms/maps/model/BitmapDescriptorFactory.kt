// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId, null)

    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(null, image)
}
