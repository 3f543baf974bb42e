/*
 * Lets the user pick a POI location by tapping a map and returns it as JSON in the "key_location"
 * extra. onCreate starts the MapView and asks for the map asynchronously. mGoogleMap is set only
 * in onMapReady, after which a location passed in under "key_location" is drawn and map taps are
 * listened for. drawAndShowMarker keeps a single marker, moves the camera and updates the
 * coordinate labels. Save returns that marker's position with RESULT_OK, the exit button returns
 * RESULT_CANCELED, and the activity forwards its lifecycle calls to the MapView.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi.activitysForResults

import android.app.Activity
import android.gpswox.com.gpswoxclientv3.R
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnMapClickListener
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

class PoiLocationActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var mGoogleMap: GoogleMap
    private lateinit var mMapView: MapView

    /**
     * The current pick; it is null until a tap or a passed-in location draws one, and save refuses
     * to return while it is null.
     */
    private var marker: Marker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poi_location)

        mMapView = findViewById(R.id.mapView)
        // The MapView needs this call with the saved state, plus the lifecycle calls forwarded
        // below.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this)

        setNavigation()
    }

    private fun checkExtras() {
        if (intent != null) {
            if (intent.getStringExtra("key_location").isNullOrEmpty()) {
                //user just wanted to add a new location for his POI
            } else {
                //user wants to edit existing location for his POI
                val existingLocation =
                    Gson().fromJson(intent.getStringExtra("key_location"), LatLng::class.java)
                drawAndShowMarker(existingLocation)
            }
        }
    }

    /**
     * The zoom buttons use mGoogleMap, which is assigned only in onMapReady, so a tap before the
     * map arrives does nothing.
     */
    private fun setNavigation() {
        findViewById<FloatingActionButton>(R.id.fabExitLocationPick).setOnClickListener {
            close()
        }
        findViewById<FloatingActionButton>(R.id.fabPlus).setOnClickListener {
            if (::mGoogleMap.isInitialized) mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn())
        }
        findViewById<FloatingActionButton>(R.id.fabMinus).setOnClickListener {
            if (::mGoogleMap.isInitialized) mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut())
        }
        findViewById<FloatingActionButton>(R.id.fabSave).setOnClickListener {
            if (marker == null) {
                Toast.makeText(this, "Nothing selected!", Toast.LENGTH_SHORT).show()
            } else {
                val returnIntent = intent
                // Reuses the launching intent, replacing any incoming "key_location" with the
                // marker position as LatLng JSON.
                returnIntent.putExtra("key_location", Gson().toJson(marker!!.position))
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    override fun onPause() {
        // The map is paused before the activity, mirroring onResume, where it resumes after it.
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

    override fun onMapReady(gMap: GoogleMap) {
        mGoogleMap = gMap

        // checkExtras runs only here because drawing the existing marker needs mGoogleMap to be
        // assigned.
        checkExtras()
        setMapClickListener()
    }

    private fun setMapClickListener() {
        mGoogleMap.setOnMapClickListener(OnMapClickListener { position ->
            drawAndShowMarker(position)
        })
    }

    private fun drawAndShowMarker(position: LatLng) {
        // Removing the old marker first keeps exactly one on the map, so each tap replaces the
        // previous pick.
        marker?.remove()
        marker = mGoogleMap.addMarker(
            MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_moving_marker))
        )!!

        // Every pick re-centres at zoom level 10, even if the user had zoomed further in or out.
        mGoogleMap.animateCamera(
            CameraUpdateFactory.newLatLngZoom(position, 10F)
        )
        findViewById<TextView>(R.id.tvLat).text = getString(
            R.string.latitude
        ) + ": " + position.latitude
        findViewById<TextView>(R.id.tvLng).text = getString(
            R.string.longitude
        ) + ": " + position.longitude
        // Save becomes visible once a marker exists.
        findViewById<FloatingActionButton>(R.id.fabSave).show()
    }

    private fun closeWithError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Leaving without a pick returns RESULT_CANCELED and no location.
     */
    private fun close() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

}
