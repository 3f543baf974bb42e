package android.gpswox.com.gpswoxclientv3.mainScreen.views.map

import android.gpswox.com.gpswoxclientv3.models.SelectableTypeImage

/** A tapped map type becomes the map's type, stored for the next time. */
class MapTypeSelectionHandler(private val fragment: MapTypeFragment) : (SelectableTypeImage) -> Unit {
    override fun invoke(item: SelectableTypeImage) {
        fragment.mMainFragmentsSharedViewModel.setMapType(item.id)
    }
}
