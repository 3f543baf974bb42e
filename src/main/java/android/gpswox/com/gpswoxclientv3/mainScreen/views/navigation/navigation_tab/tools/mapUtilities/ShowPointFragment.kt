/*
 * Holds the show-point tool's form: latitude and longitude fields, a search button and an address
 * card that opens the point in Google Maps. Map taps, which go through the activity, and valid
 * typed coordinates both write the same view model value. This fragment's observer then refills
 * the fields and address, while the activity's observer moves the marker. So a searched point
 * comes back into the fields in Double.toString form, for example "45" becomes "45.0".
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapUtilities

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.utils.helpers.LocationHelper
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

class ShowPointFragment : Fragment() {
    private lateinit var rootView: View
    private val sharedViewModel: MapUtilitiesSharedViewModel by lazy {
        ViewModelProviders.of(activity!!).get(MapUtilitiesSharedViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_show_point, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setObservers()
        setListeners()
    }

    private fun setObservers() {
        sharedViewModel.observeShowPointValue().observe(viewLifecycleOwner, Observer {
            // Runs for taps and for searches alike, so the fields always show the value last
            // stored.
            setEtFields(it)
            setAddress(it)
        })
    }

    private fun setEtFields(latLng: LatLng?) {
        rootView.findViewById<TextInputEditText>(R.id.etLat).setText(latLng?.latitude.toString())
        rootView.findViewById<TextInputEditText>(R.id.etLng).setText(latLng?.longitude.toString())
    }

    private fun setListeners() {
        rootView.findViewById<FloatingActionButton>(R.id.fabSearch).setOnClickListener {
            // Blank or non-numeric text gives null, which sends the click to the toast branch.
            val lat = rootView.findViewById<TextInputEditText>(R.id.etLat).text.toString().toDoubleOrNull()
            val lng = rootView.findViewById<TextInputEditText>(R.id.etLng).text.toString().toDoubleOrNull()
            Log.e("latLng", "lat: $lat lng: $lng")
            // All three checks must pass; a number that parses but fails
            // LocationHelper.isLatLngValid also gets the toast.
            if (lat != null && lng != null && LocationHelper.isLatLngValid(lat, lng)) {
                val latLng = LatLng(lat, lng)
                // No marker is drawn here. The activity's observer and this fragment's
                // setObservers react to the new value.
                sharedViewModel.setShowPointCoordinates(latLng)
            } else {
                Toast.makeText(requireActivity(), "Lat lng not valid", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setAddress(latLng: LatLng?) {
        // A null point leaves the previous address text and card state untouched.
        if (latLng != null) {
            val address = LocationHelper.getAddress(context, latLng)
            rootView.findViewById<TextView>(R.id.tvAddress).text = address
            rootView.findViewById<CardView>(R.id.cvBtnAddress).visibility = View.VISIBLE
            // The listener is replaced on each new point, so the card always opens the latest
            // coordinates captured in this closure.
            rootView.findViewById<CardView>(R.id.cvBtnAddress).setOnClickListener {
                // For 45.0, 10.0 this gives "geo:45.0,10.0?q=45.0,10.0&z=8".
                val gmmIntentUri = Uri.parse(
                    "geo:${latLng.latitude},${latLng.longitude}" +
                            "?q=${latLng.latitude},${latLng.longitude}" +
                            "&z=8"
                )
                // ACTION_VIEW on a geo URI asks for a map app to show the point.
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                // Restricts the intent to the Google Maps app package, so no other handler is
                // offered.
                mapIntent.setPackage("com.google.android.apps.maps")
                startActivity(mapIntent)
            }
        }
    }
}
