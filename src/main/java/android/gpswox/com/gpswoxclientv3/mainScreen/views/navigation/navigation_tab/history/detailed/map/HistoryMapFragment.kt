/*
 * Shows a device's recorded history on a Google map and can replay it with a moving marker.
 * Observers on the activity-scoped view model are registered only after both the map has arrived
 * and onActivityCreated has run; whichever of the two comes second posts setObservers. Timeline
 * items feed prepareMarkersAndPolys, which draws one polyline per item, status markers, direction
 * arrows, and builds the point list behind the play, pause, stop and speed buttons. Playback state
 * lives in local variables captured by those button listeners and by a runnable posted on handler.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.map

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.HistoryDetailsViewModel
import android.gpswox.com.gpswoxclientv3.models.history.Item
import android.gpswox.com.gpswoxclientv3.models.history.ItemX
import android.gpswox.com.gpswoxclientv3.utils.map.IconHelper
import android.gpswox.com.gpswoxclientv3.utils.map.MarkerAnimator
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton

import net.alexandroid.shpref.ShPref

class HistoryMapFragment : Fragment(), OnMapReadyCallback {

    private val TAG = "HistoryMapFragment"
    private lateinit var mMapView: MapView
    private lateinit var mGoogleMap: GoogleMap
    private lateinit var rootView: View
    /**
     * Read once when the fragment is constructed, falling back to "kph"; updateText appends it to
     * every speed it shows.
     */
    val speedUnit: String = ShPref.getString("speed_unit_selected", "kph")
    /**
     * Set only when onActivityCreated runs before the map is ready, so that onMapReady knows it
     * must post setObservers itself.
     */
    private var isActivityCreated = false


    /**
     * Filled only from Glide callbacks as status images finish loading. Each marker's tag holds
     * its Item, which zoomToSelectedRouteItem matches against.
     */
    private val statusMarkersOnMapList:MutableList<Marker> = mutableListOf()
    /** Runs the playback; what it still has posted is dropped with the view. */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Scoped to the activity, so this fragment sees the same instance as other fragments of that
     * activity. It is first read in setObservers; activity!! throws if the fragment is detached by
     * then.
     */
    private val sharedViewModel: HistoryDetailsViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HistoryDetailsViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_history_map, container, false)
        mMapView = rootView.findViewById(R.id.mapView)
        mMapView.onCreate(savedInstanceState)
        // The MapView is resumed in onResume, paused in onPause and destroyed with the view;
        // getMapAsync delivers the map through onMapReady.
        mMapView.getMapAsync(this)

        setMapControls()

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If the map is already ready, onMapReady saw no flag and posted nothing, so this call
        // must post setObservers. Either way setObservers is posted exactly once per map and
        // activity pair.
        if (::mGoogleMap.isInitialized) {
            Handler().postDelayed({
                setObservers()
            }, 200)
        } else {
            isActivityCreated = true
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

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        mMapView.onDestroy()
        super.onDestroyView()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap
        if (isActivityCreated) {
            Handler().postDelayed({
                setObservers()
            }, 100)
        }
    }

    private fun setMapControls() {
        // mGoogleMap is set only in onMapReady, so a tap before the map arrives does nothing.
        rootView.findViewById<FloatingActionButton>(R.id.fabPlus).setOnClickListener {
            if (::mGoogleMap.isInitialized) mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn())
        }

        rootView.findViewById<FloatingActionButton>(R.id.fabMinus).setOnClickListener {
            if (::mGoogleMap.isInitialized) mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut())
        }
    }

    private fun setObservers() {
        // Tied to viewLifecycleOwner, so delivery stops when the view is destroyed. Null timeline
        // values are ignored.
        sharedViewModel.observeItemsForTimeline().observe(viewLifecycleOwner, Observer {
            it?.let { items -> prepareMarkersAndPolys(items) }
        })

        sharedViewModel.observeSelectedRouteItem().observe(viewLifecycleOwner, Observer {
            it?.let { item -> zoomToSelectedRouteItem(item) }
        })
    }


    // Adding status markers, polyLines and arrows on the map
    private fun prepareMarkersAndPolys(items: List<Item>) {
        // Created once, outside the loop, so it collects points from every item in order. Each
        // pass hands the list so far to prepareMarkerAnimationsControls, which replaces the button
        // listeners. The last call therefore wins: with items of 3 and 4 points, the buttons end
        // up replaying all 7.
        val allMarkersAnimationItemList = mutableListOf<AllMarkersAnimationItem>()
        items.forEach{
            // The status marker sits on the item's first point and is skipped for an item with no
            // points.
            it.items.firstOrNull()?.let { statusItem ->
                addStatusMarker(it, statusItem)
            }

            val lineOptions = PolylineOptions().apply {
                color(getColor(R.color.primary))
                width(8f)
            }

            for (index in  0 until it.items.size) {
                val latLng = LatLng(it.items[index].lat.toDouble(), it.items[index].lng.toDouble())
                lineOptions.add(latLng)
                allMarkersAnimationItemList.add(
                    AllMarkersAnimationItem(
                        latLng,
                        it.items[index]
                    )
                )
                // Arrows go on indices 5, 10, 15 and so on, never on the first point.
                // addDirectionArrow skips points with an empty course.
                if (index > 0 && index % 5 == 0) {
                    addDirectionArrow(latLng, it.items[index])
                }
                // Runs once per item, so the camera ends on the last point of the last item.
                if (index == it.items.size - 1) {
                    zoomTo(13.0f,  latLng)
                }
            }
            prepareMarkerAnimationsControls(allMarkersAnimationItemList)
            // Added after the loop, so an item with no points adds an empty polyline.
            mGoogleMap.addPolyline(lineOptions)
        }
    }

    /**
     * A null list only logs. Each call creates fresh playback state, so earlier calls' listeners
     * and runnables are dropped once the buttons are rewired.
     */
    private fun prepareMarkerAnimationsControls(animationItem: List<AllMarkersAnimationItem>?) {
        animationItem?.let { animItem ->
            val animPositionList = animItem.map { it.position }
            var animationCycleStarted = false
            var positionToZoom = 0
            // Milliseconds per step. It is both the marker animation duration and the re-post
            // delay, so each move ends as the next one starts.
            var animationSpeed = 2000
            // Where Play places the new marker. It is null only for an empty list, which Play
            // refuses.
            var startingPosition = animPositionList.firstOrNull()
            var marker: Marker? = null

            val animRunnable = object : Runnable {
                override fun run() {
                    // Each run moves the marker to the current index, zooms to 15, shows that
                    // point's time and speed, then re-posts itself. With 3 positions it runs at
                    // indices 0, 1 and 2, then stops at 3. Index 0 is the starting position, so
                    // the first step targets where the marker already is. marker!! holds because
                    // the runnable is only posted by Play after it adds a marker.
                    if (animPositionList.size > positionToZoom) {
                        MarkerAnimator.animateMarkerTo(
                            marker = marker!!,
                            finalPosition = animPositionList[positionToZoom],
                            duration = animationSpeed
                        )
                        Log.i("Fdsfdsf",animPositionList[positionToZoom].toString())
                        zoomTo(
                            15f,
                            animPositionList[positionToZoom]
                        )
                        Handler(Looper.getMainLooper()).postDelayed({}, 2000)
                        if (positionToZoom % 2 == 0) {
                            updateText(animItem[positionToZoom].item)
                        } else {
                            updateText(animItem[positionToZoom].item)
                        }

                        positionToZoom += 1
                        handler.postDelayed(this, animationSpeed.toLong())
                    } else {
                        handler.removeCallbacks(this)
                    }
                }
            }

            rootView.findViewById<FloatingActionButton>(R.id.fabPlay)
                .setOnClickListener {
                    // positionToZoom is not reset here, so after Pause the replay continues from
                    // where it stopped. Any old marker is removed first, so only one moving marker
                    // exists at a time.
                    if (animPositionList.isNotEmpty() && startingPosition != null) {
                        marker?.let {
                            marker!!.remove()
                        }
                        marker = mGoogleMap.addMarker(
                            MarkerOptions().icon(
                                BitmapDescriptorFactory.fromResource(
                                    R.drawable.history_moving_marker
                                )
                            ).position(startingPosition!!)
                        )
                        handler.post(animRunnable)
                        rootView.findViewById<LinearLayout>(R.id.llInfoContainer)
                            .visibility = View.VISIBLE
                        rootView.findViewById<FloatingActionButton>(R.id.fabPlay)
                            .isEnabled = false
                        animationCycleStarted = true
                    }
                }

            rootView.findViewById<FloatingActionButton>(R.id.fabPause)
                .setOnClickListener {
                    if (animationCycleStarted) {
                        // positionToZoom has already moved on, so Play resumes from the point the
                        // marker was heading to, or the last point once the playback has ended. A new
                        // marker is created there.
                        startingPosition = animPositionList[minOf(positionToZoom, animPositionList.size - 1)]
                        handler.removeCallbacks(animRunnable)
                        rootView.findViewById<FloatingActionButton>(R.id.fabPlay)
                            .isEnabled = true
                        animationCycleStarted = false
                    }
                }

            // Resets the index, starting point and speed, so the next Play starts at the first
            // point at 2000 ms.
            rootView.findViewById<FloatingActionButton>(R.id.fabStop)
                .setOnClickListener {
                    // Stops while playing or paused.
                    if (marker != null) {
                        handler.removeCallbacks(animRunnable)
                        startingPosition = animPositionList[0]
                        marker?.let {
                            marker!!.remove()
                        }
                        marker = null
                        positionToZoom = 0
                        rootView.findViewById<LinearLayout>(R.id.llInfoContainer)
                            .visibility = View.GONE
                        rootView.findViewById<FloatingActionButton>(R.id.fabPlay)
                            .isEnabled = true
                        rootView.findViewById<FloatingActionButton>(R.id.fabSpeed)
                            .isEnabled = true
                        animationSpeed = 2000
                        animationCycleStarted = false
                    }
                }

            rootView.findViewById<FloatingActionButton>(R.id.fabSpeed)
                .setOnClickListener {
                    // Only works while playing. Each tap shortens the step by 100 ms: ten taps
                    // take it from 2000 to 1000, and the next tap disables the button until Stop
                    // re-enables it.
                    if (animationCycleStarted) {
                        if (animationSpeed > 1000) animationSpeed -= 100 else
                            rootView.findViewById<FloatingActionButton>(R.id.fabSpeed)
                                .isEnabled = false
                    }
                }
        } ?: Log.i(TAG, "prepareMarkerAnimationsControls: animationItem is null")
    }

    /**
     * For speed "45" and unit "kph" the speed line reads "45 kph".
     */
    internal fun updateText(item: ItemX) {
        rootView.findViewById<TextView>(R.id.tvDeviceMomentDateTime).text = item.time
        rootView.findViewById<TextView>(R.id.tvDeviceMomentSpeed).text = item.speed + " $speedUnit"
    }

    /**
     * Pairs each map position with its source point so that playback can show that point's time
     * and speed.
     */
    data class AllMarkersAnimationItem(val position: LatLng, val item: ItemX)

    private fun addDirectionArrow(latLng: LatLng, geoInfo: ItemX) {
        /**
         * The icon is rotated by course parsed as a float. A course that is not a number makes
         * toFloat throw NumberFormatException.
         */
        if (geoInfo.course.isNotEmpty()) {
            mGoogleMap.addMarker(
                MarkerOptions()
                    .position(latLng)
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            IconHelper.getBitmapFromVectorDrawable(
                                context!!,
                                R.drawable.compass_small_sec, geoInfo.course.toFloat()
                            )
                        )
                    )
            )
        }
    }

    private fun addStatusMarker(item: Item, statusItem: ItemX){
        // Uses the image whose id equals the item's status; if none matches, no marker is added.
        // Glide loads the URI asynchronously as a 76 by 76 bitmap.
        item.images.find { it.id == item.status }?.let { image ->
            val uri = Uri.parse(image.value)
            Glide.with(requireContext())
                .asBitmap()
                .load(uri)
                .into(object : CustomTarget<Bitmap>(76, 76){
                    // Nothing to release here: the bitmap is handed to the map as a descriptor and
                    // the fragment keeps no reference to it.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        val marker = mGoogleMap.addMarker(
                            MarkerOptions()
                                .title(item.show)
                                .position(
                                    LatLng(
                                        statusItem.lat.toDouble(),
                                        statusItem.lng.toDouble()
                                    )
                                ).icon(
                                    BitmapDescriptorFactory.fromBitmap(resource)
                                )
                        )
                        marker?.let {
                            it.tag = item
                            statusMarkersOnMapList.add(it)
                        }
                    }
                })
        }
    }

    /**
     * Matches on rawTime and picks the first marker that matches. A marker whose image has not
     * loaded yet is not in the list, so its selection is ignored and left set.
     */
    private fun zoomToSelectedRouteItem(selectedItem: Item) {
        val selectedMarker = statusMarkersOnMapList.firstOrNull {
            (it.tag as Item).rawTime == selectedItem.rawTime
        }
        selectedMarker?.let {
            zoomTo(15f, it.position)
            // Clearing the selection lets the same item be selected again later. The observer
            // ignores the null that this emits.
            sharedViewModel.selectedRouteItem(null)
        }
    }

    internal fun zoomTo(zoomLevel: Float, position: LatLng?) {
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel))
    }

    private fun getColor(color: Int): Int {
        // Uses context!!, so it throws if the fragment is no longer attached.
        return ContextCompat.getColor(context!!, color)
    }


}
