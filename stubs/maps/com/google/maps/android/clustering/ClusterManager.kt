// Stand-in for the android-maps-utils clustering library, written for this app from its calls: it draws nothing.
// Keeps items and shows each as its own marker through the renderer; no grouping into clusters.
package com.google.maps.android.clustering

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class ClusterManager<T : ClusterItem>(context: Context?, map: GoogleMap) :
    GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    fun interface OnClusterClickListener<T : ClusterItem> {
        fun onClusterClick(cluster: Cluster<T>): Boolean
    }

    fun interface OnClusterItemClickListener<T : ClusterItem> {
        fun onClusterItemClick(item: T): Boolean
    }

    private val items = mutableListOf<T>()
    private var clusterClickListener: OnClusterClickListener<T>? = null
    private var clusterItemClickListener: OnClusterItemClickListener<T>? = null

    /** Setting a new renderer takes the old one's markers off the map; cluster() draws again. */
    var renderer: DefaultClusterRenderer<T> = DefaultClusterRenderer(context, map, this)
        set(value) {
            if (value !== field) field.removeMarkers()
            field = value
        }

    fun addItems(items: Collection<T>) {
        this.items.addAll(items)
    }

    /** Markers follow on the next cluster(). */
    fun clearItems() {
        items.clear()
    }

    /** Brings the markers in line with the items, at once: new items get markers, gone ones lose theirs. */
    fun cluster() {
        renderer.render(items.toList())
    }

    fun setOnClusterClickListener(listener: OnClusterClickListener<T>?) {
        clusterClickListener = listener
    }

    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<T>?) {
        clusterItemClickListener = listener
    }

    /** As the map's camera-idle listener: clusters again. */
    override fun onCameraIdle() {
        cluster()
    }

    /** As the map's marker-click listener: a click on an item's marker goes to the item-click listener. */
    override fun onMarkerClick(marker: Marker): Boolean {
        val item = renderer.itemOf(marker) ?: return false
        return clusterItemClickListener?.onClusterItemClick(item) ?: false
    }

    /**
     * Test hook: a tap on a cluster marker at [position] (this stand-in draws none). Calls the
     * cluster-click listener and returns its answer (false without one).
     */
    fun performClusterClick(position: LatLng): Boolean {
        val cluster = object : Cluster<T> {
            override val position = position
        }
        return clusterClickListener?.onClusterClick(cluster) ?: false
    }
}
