package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapUtilities

import android.location.Location
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import java.util.Locale

/** The ruler's points and distance, and the point that "show point" shows. */
class MapUtilitiesSharedViewModel : ViewModel() {

    private val rulerMarkers = mutableListOf<Marker>()
    private val distance = MutableLiveData<String?>()
    /** The length of the ruler's path in kilometres, or null before it has 2 points. */
    fun observeDistance(): MutableLiveData<String?> = distance

    fun submitMarkerForRoller(marker: Marker) {
        rulerMarkers.add(marker)
        distance.value = if (rulerMarkers.size < 2) null else {
            val metres = rulerMarkers.zipWithNext().sumOf { (from, to) ->
                val result = FloatArray(1)
                Location.distanceBetween(
                    from.position.latitude, from.position.longitude, to.position.latitude, to.position.longitude, result
                )
                result[0].toDouble()
            }
            String.format(Locale.US, "%.2f km", metres / 1000)
        }
    }

    /** Takes the ruler's markers off the map and starts again. */
    fun clearMarkers() {
        rulerMarkers.forEach { it.remove() }
        rulerMarkers.clear()
        distance.value = null
    }

    private val showPointValue = MutableLiveData<LatLng?>()
    fun observeShowPointValue(): MutableLiveData<LatLng?> = showPointValue

    fun setShowPointCoordinates(latLng: LatLng) {
        showPointValue.value = latLng
    }
}
