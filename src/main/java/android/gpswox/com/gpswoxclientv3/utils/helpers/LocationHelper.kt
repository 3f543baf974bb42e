package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.Context
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Positions and their text form. Coordinates travel as LatLng JSON: one point as {"latitude":…,"longitude":…}
 * (points of interest), a polygon as a list of them (geofences).
 */
object LocationHelper {

    /** The first address line Android's geocoder knows for the point, or "" when it knows none. */
    fun getAddress(context: Context?, latLng: LatLng): String {
        if (context == null || !Geocoder.isPresent()) return ""
        return try {
            @Suppress("DEPRECATION")
            Geocoder(context).getFromLocation(latLng.latitude, latLng.longitude, 1)
                ?.firstOrNull()?.getAddressLine(0).orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    fun isLatLngValid(lat: Double, lng: Double): Boolean = lat in -90.0..90.0 && lng in -180.0..180.0

    /** The middle of the points: the mean of their latitudes and of their longitudes. */
    fun getLatLngCenterPoint(points: List<LatLng>): LatLng =
        LatLng(points.map { it.latitude }.average(), points.map { it.longitude }.average())

    /** One point from its JSON, or null when the text holds none. */
    fun getLatLngFromCoordinates(coordinates: String): LatLng? =
        runCatching { Gson().fromJson(coordinates, LatLng::class.java) }.getOrNull()

    /** A polygon's points from their JSON list; empty when the text holds none. */
    fun parseCoordinatesJson(json: String): List<LatLng> =
        runCatching { Gson().fromJson<List<LatLng>>(json, object : TypeToken<List<LatLng>>() {}.type) }
            .getOrNull().orEmpty()
}
