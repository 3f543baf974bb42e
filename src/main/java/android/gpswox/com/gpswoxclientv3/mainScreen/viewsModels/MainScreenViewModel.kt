/*
 * Builds the drawer's page list once, when the view model is created, and keeps it for the view
 * model's lifetime.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.Local.LocalMapActivityData
import android.gpswox.com.gpswoxclientv3.models.menu.NavigationFragmentItem
import androidx.lifecycle.AndroidViewModel

/** The main screen's navigation drawer pages: navigation, groups and devices. */
class MainScreenViewModel(app: Application) : AndroidViewModel(app) {
    val navFragments: List<NavigationFragmentItem> = LocalMapActivityData(app).getNavFragmentsMap()
}
