/*
 * Lets the user pick a place by panning a map: once the map fragment supplies its map, each time
 * the camera stops moving, the point under the map's centre is turned into an address, shown on
 * screen and stored in one PlacePickerData object. Pressing the done button returns that data as
 * JSON under ADDRESS_INFO with RESULT_OK and closes the screen, but only when the stored address
 * is non-empty.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks.placePicker

import android.app.Activity
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.utils.helpers.LocationHelper
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

class PlacePickerActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_picker)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }


    /**
     * The single placePickerData is shared by both listeners, so the done button always sends
     * whatever the most recent camera-idle event stored.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        val placePickerData = PlacePickerData()

        mMap.setOnCameraIdleListener {
            // The camera target is the centre of the map view, so the picked point is the one
            // under the screen centre.
            val latLng : LatLng = mMap.cameraPosition.target
            val address = LocationHelper.getAddress(this@PlacePickerActivity, LatLng(latLng.latitude, latLng.longitude))
            findViewById<TextView>(R.id.addressTv).text = address
            placePickerData.latLng = latLng
            placePickerData.address = address
        }

        findViewById<FloatingActionButton>(R.id.done).setOnClickListener {
            if(placePickerData.address != ""){
                // The launching intent is reused, so any extras it already carried go back to the
                // caller along with the JSON.
                val resultIntent = intent
                resultIntent.putExtra(ADDRESS_INFO, Gson().toJson(placePickerData))
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }

    }

    companion object{
        /**
         * JvmField exposes the key as a static field for Java callers.
         */
        @JvmField val ADDRESS_INFO: String = "pickup_address_info"
    }

}
