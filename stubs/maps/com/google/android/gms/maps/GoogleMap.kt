// Stand-in for the Google Maps SDK, written for this app from its calls: it draws nothing.
// It keeps what is put on the map, the camera, the settings and the listeners, and fires them.
package com.google.android.gms.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

/** Made by MapView and SupportMapFragment, one each; [contextProvider] is theirs. */
class GoogleMap internal constructor(private val contextProvider: () -> Context?) {

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4

        // This stand-in's zoom limits.
        private const val MIN_ZOOM = 2f
        private const val MAX_ZOOM = 21f
    }

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMyLocationButtonClickListener {
        fun onMyLocationButtonClick(): Boolean
    }

    fun interface OnMyLocationClickListener {
        fun onMyLocationClick(location: Location)
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }

    private val markerList = mutableListOf<Marker>()
    private val polylineList = mutableListOf<Polyline>()
    private val polygonList = mutableListOf<Polygon>()

    /** For tests: the markers on the map now (added, not removed; hidden ones included). */
    val markers: List<Marker> get() = markerList.toList()

    /** For tests: the polylines on the map now. */
    val polylines: List<Polyline> get() = polylineList.toList()

    /** For tests: the polygons on the map now (hidden ones included). */
    val polygons: List<Polygon> get() = polygonList.toList()

    /** For tests: the marker whose info window is open, and the view the InfoWindowAdapter gave for it. */
    var infoWindowMarker: Marker? = null
        private set
    var infoWindowView: View? = null
        private set

    val uiSettings = UiSettings()
    var mapType: Int = MAP_TYPE_NORMAL
    var isTrafficEnabled: Boolean = false

    /** Turning it on without a fine or coarse location grant throws SecurityException, as the SDK does. */
    var isMyLocationEnabled: Boolean = false
        set(value) {
            if (value) checkLocationPermission()
            field = value
        }

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM)
        private set

    private var maxZoom = MAX_ZOOM

    private var mapClickListener: OnMapClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var infoWindowClickListener: OnInfoWindowClickListener? = null
    private var cameraIdleListener: OnCameraIdleListener? = null
    private var infoWindowAdapter: InfoWindowAdapter? = null

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        infoWindowClickListener = listener
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    /** Taken and kept by no one: this stand-in has no my-location button or dot to tap. */
    @Suppress("UNUSED_PARAMETER")
    fun setOnMyLocationButtonClickListener(listener: OnMyLocationButtonClickListener?) {}

    @Suppress("UNUSED_PARAMETER")
    fun setOnMyLocationClickListener(listener: OnMyLocationClickListener?) {}

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
    }

    /** Nothing is drawn, so any style is taken. */
    @Suppress("UNUSED_PARAMETER")
    fun setMapStyle(style: MapStyleOptions?): Boolean = true

    fun setMaxZoomPreference(maxZoomPreference: Float) {
        maxZoom = maxZoomPreference.coerceIn(MIN_ZOOM, MAX_ZOOM)
        cameraPosition = clamp(cameraPosition)
    }

    fun addMarker(options: MarkerOptions): Marker? = Marker(this, options).also { markerList.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylineList.add(it) }

    fun addPolygon(options: PolygonOptions): Polygon = Polygon(this, options).also { polygonList.add(it) }

    fun animateCamera(update: CameraUpdate) = animateCamera(update, null)

    /** The camera moves at once; then callback.onFinish and the camera-idle listener run. */
    fun animateCamera(update: CameraUpdate, callback: CancelableCallback?) {
        cameraPosition = clamp(update.transform(cameraPosition))
        callback?.onFinish()
        cameraIdleListener?.onCameraIdle()
    }

    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
        require(durationMs > 0) { "durationMs must be positive" }
        animateCamera(update, callback)
    }

    // ---- Test hooks: what a user's touch on the map would do (there is no touch surface). ----

    /** A tap on empty map: closes the open info window, then calls the map-click listener. */
    fun performMapClick(latLng: LatLng) {
        infoWindowMarker?.let { hideInfoWindow(it) }
        mapClickListener?.onMapClick(latLng)
    }

    /**
     * A tap on a visible marker of this map: calls the marker-click listener. If there is none or
     * it returns false, the camera centres on the marker and its info window opens. Returns
     * whether the listener consumed the click.
     */
    fun performMarkerClick(marker: Marker): Boolean {
        require(marker in markerList && marker.isVisible) { "the marker is not shown on this map" }
        val consumed = markerClickListener?.onMarkerClick(marker) ?: false
        if (!consumed) {
            animateCamera(CameraUpdate { CameraPosition(marker.position, it.zoom) })
            marker.showInfoWindow()
        }
        return consumed
    }

    /** A tap on the open info window of [marker]: calls the info-window-click listener. */
    fun performInfoWindowClick(marker: Marker) {
        require(infoWindowMarker === marker) { "the marker's info window is not open" }
        infoWindowClickListener?.onInfoWindowClick(marker)
    }

    // ---- Used by Marker, Polyline and Polygon. ----

    internal fun showInfoWindow(marker: Marker) {
        if (marker !in markerList) return
        infoWindowMarker = marker
        infoWindowView = infoWindowAdapter?.let { it.getInfoWindow(marker) ?: it.getInfoContents(marker) }
    }

    internal fun hideInfoWindow(marker: Marker) {
        if (infoWindowMarker === marker) {
            infoWindowMarker = null
            infoWindowView = null
        }
    }

    internal fun removeMarker(marker: Marker) {
        hideInfoWindow(marker)
        markerList.remove(marker)
    }

    internal fun removePolyline(polyline: Polyline) {
        polylineList.remove(polyline)
    }

    internal fun removePolygon(polygon: Polygon) {
        polygonList.remove(polygon)
    }

    private fun clamp(position: CameraPosition) =
        CameraPosition(position.target, position.zoom.coerceIn(MIN_ZOOM, maxZoom))

    private fun checkLocationPermission() {
        val context = contextProvider() ?: return
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) throw SecurityException("my-location layer needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
    }
}
