// Stand-in for the android-maps-utils clustering library, written for this app from its calls: it draws nothing.
// What ClusterManager puts on the map: one marker per item, at position, with title and snippet.
package com.google.maps.android.clustering

import com.google.android.gms.maps.model.LatLng

interface ClusterItem {
    val position: LatLng
    val title: String?
    val snippet: String?
}
