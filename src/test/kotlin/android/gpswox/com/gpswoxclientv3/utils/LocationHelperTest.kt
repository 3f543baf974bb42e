/*
 * Plain JUnit tests, with no Android runner, of LocationHelper's coordinate parsing, range check
 * and polygon centre.
 */
package android.gpswox.com.gpswoxclientv3.utils

import android.gpswox.com.gpswoxclientv3.utils.helpers.LocationHelper
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocationHelperTest {

    @Test
    fun readsPointsAndPolygonsFromTheirJsonAndNothingFromOtherText() {
        assertEquals(LatLng(54.9, 23.9), LocationHelper.getLatLngFromCoordinates("""{"latitude":54.9,"longitude":23.9}"""))
        // Text that is not the JSON object gives null rather than an exception.
        assertNull(LocationHelper.getLatLngFromCoordinates("54.9, 23.9"))
        assertEquals(
            listOf(LatLng(1.0, 2.0), LatLng(3.0, 4.0)),
            LocationHelper.parseCoordinatesJson("""[{"latitude":1.0,"longitude":2.0},{"latitude":3.0,"longitude":4.0}]""")
        )
        // Unparsable text gives an empty list.
        assertEquals(emptyList<LatLng>(), LocationHelper.parseCoordinatesJson("not json"))
    }

    @Test
    fun latitudeAndLongitudeMustBeOnTheGlobe() {
        // The bounds themselves, -90 and 180, count as valid; half a degree past them does not.
        assertTrue(LocationHelper.isLatLngValid(-90.0, 180.0))
        assertFalse(LocationHelper.isLatLngValid(90.5, 0.0))
        assertFalse(LocationHelper.isLatLngValid(0.0, -180.5))
    }

    @Test
    fun theCentreOfAPolygonIsTheMeanOfItsPoints() {
        // Worked: latitudes (0 + 4 + 2) / 3 = 2 and longitudes (0 + 6 + 3) / 3 = 3.
        assertEquals(LatLng(2.0, 3.0), LocationHelper.getLatLngCenterPoint(listOf(LatLng(0.0, 0.0), LatLng(4.0, 6.0), LatLng(2.0, 3.0))))
    }
}
