// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// A marker image: it keeps the drawable resource id or the bitmap it was made from.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val resourceId: Int?, val bitmap: Bitmap?)
