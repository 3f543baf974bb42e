/*
 * Shows the list of alerts and lets the user filter them, add one, delete one or leave.
 * onCreateView inflates the data binding and gives it the view model. onViewCreated then ties the
 * binding to the view's lifecycle, creates the adapter, subscribes to the view model's LiveData
 * and wires the floating buttons. Filtering and deletion are passed to AlertsListViewModel, and
 * its alertItems updates flow back into the adapter.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.databinding.FragmentAlertListBinding
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist.model.cache.AlertCacheEntity
import android.gpswox.com.gpswoxclientv3.utils.adapters.AlertsAdapterNew
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import dagger.hilt.android.AndroidEntryPoint
import timber.log.Timber

@AndroidEntryPoint
class AlertListFragment : Fragment() {

    private val alertListViewModel: AlertsListViewModel by viewModels()

    private lateinit var viewDataBinding: FragmentAlertListBinding

    private lateinit var listAdapter: AlertsAdapterNew


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewDataBinding = FragmentAlertListBinding.inflate(inflater, container, false).apply {
            viewmodel = alertListViewModel
        }

        return viewDataBinding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a lifecycle owner, LiveData expressions in the layout would not update.
        viewDataBinding.lifecycleOwner = viewLifecycleOwner
        // The adapter is created before the observers are added because the alertItems observer
        // writes into listAdapter, a lateinit field.
        setupListAdapter()
        subscribeObservers()
        setupButtonClicks()

    }

    private fun setupButtonClicks() {
        requireView().findViewById<FloatingActionButton>(R.id.fabFilter).setOnClickListener {
            showFilteringDialog()
        }

        requireView().findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            val action =  AlertListFragmentDirections.actionAlertListFragmentToAlertDetailFragment(0)
            viewDataBinding.root.findNavController().navigate(action)

        }

        requireView().findViewById<FloatingActionButton>(R.id.fabExit).setOnClickListener {
            // Finishes the whole host activity rather than going back within navigation.
            this.requireActivity().finish()
        }
    }

    private fun setupListAdapter() {

        alertListViewModel.let {
                    // The delete callback opens a confirmation dialog instead of deleting at once.
                    listAdapter = AlertsAdapterNew(viewModel = it, onDeleteAlertItem = {
                        deleteAlertItem(it)
                    })
                    viewDataBinding.tasksList.adapter = listAdapter
                } ?: Timber.w("ViewModel not initialized when attempting to set up adapter.")
            }

    private fun deleteAlertItem(alert: AlertCacheEntity) {
        MaterialDialog(requireContext()).show {

            title(R.string.text_delete_alert)
            // Only a tap on the positive button deletes; the negative button takes no action.
            positiveButton {
                alertListViewModel.deleteAlertItem(alert)

            }
            negativeButton {  }

        }

    }

    private fun showFilteringDialog() {

        MaterialDialog(requireContext()).show {
            listItemsSingleChoice(
                R.array.alert_filter_list,
                initialSelection = alertListViewModel.getFilterTypeByInt()
            ) { _, index, _ ->
                alertListViewModel.setFiltering(
                    when (index) {
                        // Dialog indexes map to filter types in array order: picking the third
                        // entry, index 2, sets DISABLED_ALERTS, and any index past 2 falls back to
                        // ALL_ALERTS.
                        0 -> AlertsFilterType.ALL_ALERTS
                        1 -> AlertsFilterType.ACTIVE_ALERTS
                        2 -> AlertsFilterType.DISABLED_ALERTS
                        else -> AlertsFilterType.ALL_ALERTS
                    }
                )

            }
        }

    }

    private fun subscribeObservers() {

        // Each error emission shows a new Snackbar that stays until it is dismissed or replaced.
        alertListViewModel.errorMessage.observe(viewLifecycleOwner, { value ->

            Snackbar.make(requireView(), value, Snackbar.LENGTH_INDEFINITE).show()

        })

        // Every list the view model emits is handed to the adapter, so filtering and deletions
        // show up here.
        alertListViewModel.alertItems.observe(viewLifecycleOwner, {
            listAdapter.submitList(it)
        })

    }

}
