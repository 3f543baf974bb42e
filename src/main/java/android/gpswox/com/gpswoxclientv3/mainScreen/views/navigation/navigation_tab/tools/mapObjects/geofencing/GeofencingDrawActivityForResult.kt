/*
 * Lets the user draw a geofence polygon on a Google map by tapping points, optionally starting
 * from an existing geofence passed as JSON, and returns the points as JSON. onCreate starts the
 * map loading; onMapReady reads the intent extras, redraws any saved polygon, and only then
 * installs the map-tap and button listeners. markersList and coordinatesList grow together on each
 * tap and shrink together on undo, and the polygon is always redrawn from coordinatesList. Save
 * finishes with RESULT_OK and the coordinates under KEY_COORDINATES; exit or a null intent
 * finishes with RESULT_CANCELED.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.geofencing

import android.app.Activity
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.utils.helpers.LocationHelper
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

class GeofencingDrawActivityForResult : AppCompatActivity(), OnMapReadyCallback {

    companion object {
        const val KEY_COORDINATES = "key_coordinates"
        const val KEY_EXISTING_GEOFENCE = "key_existing_geofence"
    }

    private lateinit var mMapView: MapView
    private lateinit var mGoogleMap: GoogleMap

    /**
     * Tap markers in the order they were placed, so undo can remove the newest one.
     */
    private val markersList = mutableListOf<Marker>()
    /**
     * Polygon vertices in tap order; this is what Save serializes.
     */
    private val coordinatesList = mutableListOf<LatLng>()

    /**
     * The polygon currently shown, replaced on every redraw so at most one is on the map.
     */
    private var polygon: Polygon? = null
    /**
     * Hex color string given to Color.parseColor, e.g. an opaque resource color 0xFF2196F3 becomes
     * "#ff2196f3".
     */
    private lateinit var primaryColor: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_geofencing_draw_for_result)

        mMapView = findViewById(R.id.mapView)
        // MapView needs the activity lifecycle forwarded to it, which the overrides below do, and
        // onCreate must run before getMapAsync.
        mMapView.onCreate(savedInstanceState)
        mMapView.getMapAsync(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    override fun onPause() {
        mMapView.onPause()
        super.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    override fun onDestroy() {
        mMapView.onDestroy()
        super.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Stored first because every later drawing and listener call goes through mGoogleMap.
        mGoogleMap = googleMap

        if (intent != null) {
            checkIntentExtras(intent)
        } else {
            cancelResult()
        }
    }

    private fun checkIntentExtras(intent: Intent) {
        val geofenceStr = intent.getStringExtra(KEY_EXISTING_GEOFENCE)

        // Must be set before any drawPolygon call, since the lateinit property is parsed there.
        primaryColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.primary))

        // Only an empty string skips restoring; the stored geofence colour and points are then
        // used.
        if (geofenceStr != "") {
            val geofence = Gson().fromJson<Geofence>(geofenceStr, Geofence::class.java)

            if (geofence.polygonColor != null && geofence.polygonColor!!.isNotBlank()) {
                primaryColor = geofence.polygonColor!!
            }

            if (geofence.coordinates != null && geofence.coordinates!!.isNotEmpty()) {
                // The TypeToken keeps the generic List<LatLng> type so Gson builds LatLng objects
                // rather than maps.
                val listType = object : TypeToken<List<LatLng>>() {}.type
                val coordinatesList = Gson().fromJson<List<LatLng>>(
                    geofence.coordinates,
                    listType
                )
                // The polygon is drawn from the parsed list, then the points are copied into the
                // field so later taps extend the same shape.
                drawPolygon(coordinatesList.toMutableList())
                this.coordinatesList.addAll(coordinatesList)

                coordinatesList.forEach {
                    drawMarkers(it)
                }

                // Centres the camera on the point LocationHelper computes from the restored
                // vertices, at zoom 6.
                zoomToPoint(LocationHelper.getLatLngCenterPoint(this.coordinatesList), 6f)
            }
        }

        setMapListeners()
        setListeners()
    }

    private fun zoomToPoint(latLngCenterPoint: LatLng, zoomLevel: Float) {
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngCenterPoint, zoomLevel)
        mGoogleMap.animateCamera(cameraUpdate)
    }

    private fun setListeners() {
        findViewById<FloatingActionButton>(R.id.fabExit).setOnClickListener {
            cancelResult()
        }

        findViewById<FloatingActionButton>(R.id.fabSave).setOnClickListener {
            val coordinatesStr = GsonBuilder().create().toJson(coordinatesList)
            // The result reuses the intent that started this activity, so its original extras
            // travel back with the coordinates.
            intent.putExtra(KEY_COORDINATES, coordinatesStr)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        findViewById<FloatingActionButton>(R.id.fabUndo).setOnClickListener {
            reverseByOne()
        }
    }

    /**
     * With 3 points, one undo leaves 2, drawPolygon removes the shape and hides Save; with 1
     * point, undo leaves 0 and hides itself.
     */
    private fun reverseByOne() {
        if (markersList.size > 0) {
            val lastMarker = markersList.last()
            lastMarker.remove()
            markersList.remove(lastMarker)
        }

        if (coordinatesList.size > 0) {
            coordinatesList.removeAt(coordinatesList.size - 1)

            if (coordinatesList.size > 0) {
                findViewById<FloatingActionButton>(R.id.fabUndo).show()
                drawPolygon(coordinatesList)
            } else {
                findViewById<FloatingActionButton>(R.id.fabUndo).hide()
            }
        }
    }

    private fun setMapListeners() {
        // Each tap adds a marker and a vertex, redraws the polygon and shows Undo.
        mGoogleMap.setOnMapClickListener {
            drawMarkers(it)
            coordinatesList.add(it)
            drawPolygon(coordinatesList)
            findViewById<FloatingActionButton>(R.id.fabUndo).show()
        }
    }

    private fun drawPolygon(coordinatesList: List<LatLng>) {
        // Removing the old polygon first keeps redraws from stacking shapes.
        polygon?.let {
            it.remove()
        }

        // A polygon needs at least 3 vertices, so Save appears only from the third point on.
        if (coordinatesList.size > 2) {
            val rgb = Color.parseColor(primaryColor)
            // Alpha 120 of 255 gives a translucent fill, while the stroke uses the full colour;
            // the shifts take red, green and blue, e.g. 0x21, 0x96, 0xF3 from "#ff2196f3".
            val rgba = Color.argb(120, rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)

            polygon = mGoogleMap.addPolygon(
                PolygonOptions()
                    .addAll(coordinatesList)
                    .strokeColor(rgb)
                    .fillColor(rgba)
            )

            findViewById<TextView>(R.id.tvStatus).text = "Now you can save Geofence"
            findViewById<FloatingActionButton>(R.id.fabSave).show()
        } else {
            findViewById<FloatingActionButton>(R.id.fabSave).hide()
            findViewById<TextView>(R.id.tvStatus).text = "Select at least 3 points"
        }
    }

    private fun drawMarkers(latLng: LatLng) {
        val marker = mGoogleMap.addMarker(
            MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_moving_marker))
        )

        // Only a non-null marker is recorded, so undo never removes a marker that was not added.
        marker?.let {
            markersList.add(marker)
        }
    }

    private fun cancelResult() {
        // Cancels with an empty Intent, so the caller gets no coordinates.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

}
