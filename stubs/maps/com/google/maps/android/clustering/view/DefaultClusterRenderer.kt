// Stand-in for the android-maps-utils clustering library, written for this app from its calls: it draws nothing.
// Puts one marker per item on the map; subclasses adjust each marker through the two hooks.
package com.google.maps.android.clustering.view

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager

open class DefaultClusterRenderer<T : ClusterItem>(
    @Suppress("UNUSED_PARAMETER") context: Context?,
    private val map: GoogleMap,
    @Suppress("UNUSED_PARAMETER") clusterManager: ClusterManager<T>
) {
    private val itemMarkers = LinkedHashMap<T, Marker>()

    /** Called before an item's marker is added; the options already hold its position, title and snippet. */
    protected open fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions) {}

    /** Called after an item's marker is added to the map. */
    protected open fun onClusterItemRendered(clusterItem: T, marker: Marker) {}

    internal fun render(items: List<T>) {
        val keep = items.toSet()
        itemMarkers.keys.filter { it !in keep }.forEach { itemMarkers.remove(it)?.remove() }
        for (item in items) {
            val existing = itemMarkers[item]
            if (existing != null) {
                existing.position = item.position
                continue
            }
            val options = MarkerOptions().position(item.position).title(item.title).snippet(item.snippet)
            onBeforeClusterItemRendered(item, options)
            val marker = map.addMarker(options) ?: continue
            itemMarkers[item] = marker
            onClusterItemRendered(item, marker)
        }
    }

    internal fun itemOf(marker: Marker): T? = itemMarkers.entries.firstOrNull { it.value === marker }?.key

    internal fun removeMarkers() {
        itemMarkers.values.forEach { it.remove() }
        itemMarkers.clear()
    }
}
