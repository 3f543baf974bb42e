// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// An empty FrameLayout for layouts; it owns one GoogleMap and hands it out through getMapAsync.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val map = GoogleMap { getContext() }
    private val pending = mutableListOf<OnMapReadyCallback>()
    private var created = false

    /** The map exists from here on: callbacks asked for before are delivered now. */
    fun onCreate(@Suppress("UNUSED_PARAMETER") savedInstanceState: Bundle?) {
        created = true
        deliverPending()
    }

    /** Nothing to resume, pause, destroy or free: no tiles are drawn. */
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    fun onLowMemory() {}

    /**
     * Calls [callback] with this view's one map, posted to the main looper, once onCreate has
     * been called. Every call gets the same map.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        pending.add(callback)
        if (created) deliverPending()
    }

    private fun deliverPending() {
        val callbacks = pending.toList()
        pending.clear()
        val handler = Handler(Looper.getMainLooper())
        callbacks.forEach { callback -> handler.post { callback.onMapReady(map) } }
    }
}
