/*
 * Shows six titled buttons in a plain list and maps each tap to an action: adding an object,
 * history, tools, setup, emailing support, or signing out. Each button's action number is its
 * position plus one, and onButtonClick switches on those numbers. The title list and the when
 * branches must therefore stay in the same order.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.login.views.LoginActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditObjectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.select.HistorySelectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.SetupActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.ToolsActivity
import android.gpswox.com.gpswoxclientv3.models.NavigationButton
import android.gpswox.com.gpswoxclientv3.utils.adapters.NavButtonsAdapter
import android.gpswox.com.gpswoxclientv3.utils.helpers.IntentHelper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.support.v4.startActivity

/** The navigation tab of the main screen's drawer: a button for each thing the app does besides the map. */
class NavigationFragment : Fragment() {

    companion object {
        fun newInstance(): Fragment = NavigationFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout's root is cast directly to a RecyclerView, so the layout must contain only
        // the list, with no wrapper around it.
        val list = inflater.inflate(R.layout.fragment_navigation, container, false) as RecyclerView
        val adapter = NavButtonsAdapter { actionType -> onButtonClick(actionType) }
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        // mapIndexed gives the first title action 1 and the sign-out title action 6, matching the
        // branches of onButtonClick.
        adapter.submitList(
            listOf(
                R.string.add_object, R.string.history, R.string.tools, R.string.setup, R.string.getSupport, R.string.sign_out
            ).mapIndexed { index, title -> NavigationButton(getString(title), index + 1) }
        )
        return list
    }

    private fun onButtonClick(actionType: Int) {
        when (actionType) {
            1 -> startActivity<AddEditObjectActivity>()
            2 -> startActivity<HistorySelectActivity>()
            3 -> startActivity<ToolsActivity>()
            4 -> startActivity<SetupActivity>()
            // Opens an email intent addressed to the support address. The text passed is the
            // support prefix, followed by the app's name and " app".
            5 -> IntentHelper().openEmailIntent(
                requireContext(),
                getString(R.string.getSupport),
                getString(R.string.support_prefix_text) + getString(R.string.app_name) + " app",
                getString(R.string.support_email)
            )
            6 -> {
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
                // cannot return to the main screen. Finishing this activity as well ends it at
                // once.
                startActivity(Intent(requireContext(), LoginActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                ))
                requireActivity().finish()
            }
        }
    }
}
