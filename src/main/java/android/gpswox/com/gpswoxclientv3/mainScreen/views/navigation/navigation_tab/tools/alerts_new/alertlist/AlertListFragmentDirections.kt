package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist

import android.gpswox.com.gpswoxclientv3.R
import android.os.Bundle
import androidx.navigation.NavDirections

/** Written by hand in place of Safe Args: the actions of the alert list in the alerts navigation graph. */
class AlertListFragmentDirections private constructor() {
    private data class ActionAlertListFragmentToAlertDetailFragment(val alertId: Int) : NavDirections {
        override fun getActionId(): Int = R.id.action_alertListFragment_to_alertDetailFragment
        override fun getArguments(): Bundle = Bundle().apply { putInt("alertId", alertId) }
    }

    companion object {
        fun actionAlertListFragmentToAlertDetailFragment(alertId: Int): NavDirections =
            ActionAlertListFragmentToAlertDetailFragment(alertId)
    }
}
