package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.Context
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Geocoder
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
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

    /** The geofence's name, drawn as a text marker in the middle of its points. */
    fun getPolygonTextMarkerOptions(geofence: Geofence, points: List<LatLng>): MarkerOptions {
        val text = geofence.name.orEmpty()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 36f
            color = polygonColor(geofence)
        }
        val bitmap = Bitmap.createBitmap(maxOf(1, paint.measureText(text).toInt()), 48, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawText(text, 0f, 36f, paint)
        return MarkerOptions()
            .position(getLatLngCenterPoint(points))
            .title(text)
            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
    }

    /** The geofence's polygon: its colour for the line, and the same colour, see-through, inside. */
    fun getPolygonOptions(geofence: Geofence, points: List<LatLng>): PolygonOptions {
        val color = polygonColor(geofence)
        return PolygonOptions()
            .addAll(points)
            .strokeColor(color)
            .fillColor(Color.argb(60, Color.red(color), Color.green(color), Color.blue(color)))
    }

    private fun polygonColor(geofence: Geofence): Int =
        runCatching { Color.parseColor(geofence.polygonColor) }.getOrDefault(Color.BLUE)
}
