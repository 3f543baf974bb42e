// Stand-in for the android-maps-utils clustering library, written for this app from its calls: it draws nothing.
// A group of items shown as one marker; this stand-in never groups, see ClusterManager.performClusterClick.
package com.google.maps.android.clustering

import com.google.android.gms.maps.model.LatLng

interface Cluster<T : ClusterItem> {
    val position: LatLng
}
