package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.tasks.placePicker

import com.google.android.gms.maps.model.LatLng

/** The place picked on the map: its position and address ("" until one is known). */
class PlacePickerData {
    var latLng: LatLng? = null
    var address: String = ""
}
