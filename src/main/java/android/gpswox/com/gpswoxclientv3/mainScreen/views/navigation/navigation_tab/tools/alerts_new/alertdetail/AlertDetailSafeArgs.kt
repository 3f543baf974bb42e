package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail

import android.gpswox.com.gpswoxclientv3.R
import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections

// Written by hand in place of Safe Args: the create-alert form's argument and actions.

/** The alert the form opens; 0 for a new one. */
data class AlertDetailFragmentArgs(val alertId: Int) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AlertDetailFragmentArgs = AlertDetailFragmentArgs(bundle.getInt("alertId"))
    }
}

class AlertDetailFragmentDirections private constructor() {
    companion object {
        fun actionAlertDetailFragmentToAlertListFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_alertDetailFragment_to_alertListFragment)
    }
}
