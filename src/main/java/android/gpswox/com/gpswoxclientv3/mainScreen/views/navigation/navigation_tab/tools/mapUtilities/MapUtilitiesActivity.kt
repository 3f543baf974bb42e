/*
 * Hosts a map and one of two map tools, picked by an integer intent extra, and adds that tool's
 * fragment into the include container once the map is ready. Tool setup starts only from
 * onMapReady, because the map click handlers need mGoogleMap. Map taps go into
 * MapUtilitiesSharedViewModel, which is scoped to this activity so the fragments get the same
 * instance. For the ruler, each tap places a marker and hands it over. For show-point, a tap sets
 * coordinates, and the activity redraws its marker whenever the view model's point changes.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapUtilities

import android.gpswox.com.gpswoxclientv3.R
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MapUtilitiesActivity : AppCompatActivity(), OnMapReadyCallback {
    companion object {
        /**
         * Intent extra key read in checkForArguments. Its value is compared against VAL_RULER and
         * VAL_POINT, and any other number matches neither branch, so no tool is set up.
         */
        const val KEY_TYPE = "type"

        const val VAL_RULER = 1
        const val VAL_POINT = 2
    }

    private lateinit var mGoogleMap: GoogleMap
    private lateinit var mMapView: MapView
    /**
     * Scoped to this activity, so RulerFragment and ShowPointFragment, which look it up through
     * their activity, share this same instance.
     */
    private val sharedViewModel: MapUtilitiesSharedViewModel by lazy {
        ViewModelProviders.of(this).get(MapUtilitiesSharedViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_utilities)

        mMapView = findViewById(R.id.mapView)
        // MapView must be handed the activity's lifecycle calls, starting here with the saved
        // state, and continuing in the overrides below.
        mMapView.onCreate(savedInstanceState)
        // onMapReady is called back later, so nothing that touches mGoogleMap can run in onCreate.
        mMapView.getMapAsync(this)

        setListeners()
    }

    /**
     * mGoogleMap is assigned only in onMapReady, so a zoom tap before the map arrives does
     * nothing.
     */
    private fun setListeners() {
        findViewById<FloatingActionButton>(R.id.fabExit).setOnClickListener { finish() }
        findViewById<FloatingActionButton>(R.id.fabPlus).setOnClickListener {
            if (::mGoogleMap.isInitialized) mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn())
        }
        findViewById<FloatingActionButton>(R.id.fabMinus).setOnClickListener {
            if (::mGoogleMap.isInitialized) mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut())
        }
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
        mGoogleMap = googleMap
        // Tools are wired only now, since prepareRoller and prepareShowPoint dereference
        // mGoogleMap right away.
        checkForArguments(intent.extras)
    }

    private fun checkForArguments(extras: Bundle?) {
        if (extras != null) {
            // Bundle.getInt returns 0 when the key is absent, so extras without KEY_TYPE fall
            // through the when and leave the map without a tool.
            val utilityType = extras.getInt(KEY_TYPE)
            openSelectedTypeFragment(utilityType)
        } else {
            // With no extras at all there is no tool to show, so the screen closes.
            finish()
        }
    }

    private fun openSelectedTypeFragment(selectedType: Int) {
        // After a rotation the fragment manager has already restored the tool's fragment; only
        // the new map needs its listeners.
        val restored = supportFragmentManager.findFragmentById(R.id.include) != null
        when (selectedType) {
            VAL_RULER -> {
                if (!restored) supportFragmentManager
                    .beginTransaction()
                    .add(R.id.include, RulerFragment())
                    .commitAllowingStateLoss()
                prepareRoller()
            }

            VAL_POINT -> {
                if (!restored) supportFragmentManager
                    .beginTransaction()
                    .add(R.id.include, ShowPointFragment())
                    .commitAllowingStateLoss()
                prepareShowPoint()
            }
        }
    }

    private fun prepareRoller() {
        // Every tap adds a new marker; this listener never removes one. The Marker object itself,
        // not just its position, goes to the view model.
        mGoogleMap.setOnMapClickListener {
            val addedMarker =
                mGoogleMap.addMarker(
                    MarkerOptions()
                        .position(it)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_moving_marker))
                )

            // addMarker can return null; then the tap is ignored and the view model is not told.
            if (addedMarker != null) {
                sharedViewModel.submitMarkerForRoller(addedMarker)
            }
        }
    }

    private fun prepareShowPoint() {
        // Only one point marker is shown at a time; the previous one is replaced.
        var markerToRemove: Marker? = null

        mGoogleMap.setOnMapClickListener {
            // The tap only updates the view model. The marker is drawn by the observer, which also
            // handles coordinates typed into ShowPointFragment.
            sharedViewModel.setShowPointCoordinates(it)
        }

        // Bound to this activity's lifecycle. A null value leaves the current marker in place.
        sharedViewModel.observeShowPointValue().observe(this, Observer {
            if (it != null) {
                markerToRemove?.remove()
                markerToRemove =
                    mGoogleMap.addMarker(
                        MarkerOptions()
                            .position(it)
                            .icon(
                                BitmapDescriptorFactory.fromResource(
                                    R.drawable.history_moving_marker
                                )
                            )
                    )
            }
        })
    }
}
