package android.gpswox.com.gpswoxclientv3.models.menu

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/** A page of the main screen's navigation drawer and the title of its tab. */
data class NavigationFragmentItem(val id: Int, val fragment: Fragment, @StringRes val fragmentTitle: Int)
