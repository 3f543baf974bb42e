package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton

/** The buttons of the "delete this point of interest?" question: yes deletes the POI the sheet shows. */
fun AlertBuilder<DialogInterface>.deleteConfirmation(fragment: PoiAddEditFragment) {
    yesButton { fragment.sharedViewModel.deletePoi() }
    noButton { }
}
