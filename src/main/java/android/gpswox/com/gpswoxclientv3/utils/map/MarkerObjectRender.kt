/*
 * Plugs into the clustering library's default renderer so that each device drawn as its own marker
 * gets its prepared icon and a link back to the device.
 */
package android.gpswox.com.gpswoxclientv3.utils.map

import android.content.Context
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

/** Draws each device with its own icon, and keeps the device on its marker. */
class MarkerObjectRender(context: Context?, map: GoogleMap, clusterManager: ClusterManager<Device>) :
    DefaultClusterRenderer<Device>(context, map, clusterManager) {

    override fun onBeforeClusterItemRendered(item: Device, markerOptions: MarkerOptions) {
        // With no prepared descriptor the options stay as they are and the default marker icon is
        // drawn.
        item.iconBitmapDescriptor?.let { markerOptions.icon(it) }
    }

    override fun onClusterItemRendered(clusterItem: Device, marker: Marker) {
        // A marker click listener can read this tag to find the device behind the marker.
        marker.tag = clusterItem
    }
}
