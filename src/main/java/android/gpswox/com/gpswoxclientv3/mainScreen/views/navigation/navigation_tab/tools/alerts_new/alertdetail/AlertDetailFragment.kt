/*
 * Shows and edits one alert through a form bound to AlertDetailViewModel. The view model is placed
 * in the data-binding layout and started once the view exists. It then drives the screen through
 * LiveData (errors, success toasts, zone checkboxes, exit) and through a flow of alert data whose
 * notification list fills a RecyclerView. Input flows back the other way: card taps open
 * MaterialDialog pickers that return chosen positions, checkbox changes reach zone handlers, and
 * row edits in the adapter arrive through the Interaction callbacks. Saving asks for confirmation
 * first, and leaving navigates to the alert list.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.databinding.FragmentAlertDetailBinding
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.flow.collect

@AndroidEntryPoint
class AlertDetailFragment : Fragment(), NotificationTypeAdapter.Interaction  {
    private lateinit var viewDataBinding : FragmentAlertDetailBinding
    private val viewModel: AlertDetailViewModel by viewModels()
    private val args: AlertDetailFragmentArgs by navArgs()

    /**
     * Assigned only in initRecyclerView, so anything that touches it, such as the flow collector,
     * must run after that call or it throws UninitializedPropertyAccessException.
     */
    lateinit var notificationTypeAdapter: NotificationTypeAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_alert_detail, container, false)
        val binding = FragmentAlertDetailBinding.bind(rootView)

        binding.viewmodel = viewModel
        viewDataBinding = binding

        // Without a lifecycle owner, LiveData expressions in the bound layout would never refresh.
        // The view's owner also stops those updates once the view is destroyed.
        viewDataBinding.lifecycleOwner = viewLifecycleOwner

        return viewDataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters here. initRecyclerView must run before subscribeFlows, because the
        // collector submits to the adapter. Every method after start() also calls requireView(),
        // which only works now that onCreateView has returned a view.
        viewModel.start()
        initRecyclerView()
        subscribeObservers()
        subscribeFlows()
        setButtonClicks()
    }

    private fun subscribeFlows() {
        // Collection runs only while the view is at least STARTED and suspends below that, so
        // list updates arriving while stopped are applied on return; it ends with the view.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.addAlertData.collect { data ->
                notificationTypeAdapter.submitList(data.notificationList)
            }
        }
    }

    private fun initRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        notificationTypeAdapter = NotificationTypeAdapter(this)
        recyclerView.adapter = notificationTypeAdapter
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }


    private fun subscribeObservers() {
        // Both error streams show a long Snackbar on the fragment's view. They differ only in the
        // message type each one carries.
        viewModel.errorMessage.observe(viewLifecycleOwner, Observer{message ->
            Snackbar.make(requireView(), message,Snackbar.LENGTH_LONG).show()
        })
        viewModel.errorMessageAsString.observe(viewLifecycleOwner, Observer{message ->
            Snackbar.make(requireView(), message,Snackbar.LENGTH_LONG).show()
        })
        // Only a true value leaves the screen. A false value is ignored.
        viewModel.exit.observe(viewLifecycleOwner, Observer {
            if (it) closeWindow()
        })
        viewModel.zoneIn.observe(viewLifecycleOwner, Observer {
            // These observers fire once the view is STARTED, after setButtonClicks has attached
            // the checkbox listeners. If the value changes the box state, the listener fires too
            // and sends zonePressed back to the view model with that same state.
            requireView().findViewById<CheckBox>(R.id.cbZoneIn).isChecked = it
        })
        viewModel.zoneOut.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<CheckBox>(R.id.cbZoneOut).isChecked = it
        })
        // The value is a string resource id, resolved here before it is shown.
        viewModel.successfulMessage.observe(viewLifecycleOwner, Observer {
            showToast(getString(it))
        })
    }
    private fun setButtonClicks() {
        requireView().findViewById<CardView>(R.id.cvBtnDevices).setOnClickListener{
            openDeviceList()
        }
        requireView().findViewById<CardView>(R.id.cvBtnTypes).setOnClickListener{
            openTypeList()
        }

        requireView().findViewById<CardView>(R.id.cvTypeList).setOnClickListener{
            openTypeValueList()
        }
        requireView().findViewById<FloatingActionButton>(R.id.fabSave).setOnClickListener{
            saveAlert()
        }
        requireView().findViewById<FloatingActionButton>(R.id.fabClose).setOnClickListener{
            closeWindow()
        }

        // The in box reports code 1 and the out box reports code 2, each with its new checked
        // state.
        requireView().findViewById<CheckBox>(R.id.cbZoneIn).setOnCheckedChangeListener { _, isChecked ->
            viewModel.zonePressed(1, isChecked)
        }
        requireView().findViewById<CheckBox>(R.id.cbZoneOut).setOnCheckedChangeListener { _, isChecked ->
            viewModel.zonePressed(2, isChecked)
        }

        requireView().findViewById<CardView>(R.id.cvGeofenceTypes).setOnClickListener{
            openGeofenceList()
        }

        // This toggle only shows or hides the notification settings block on screen. It sends
        // nothing to the view model.
        requireView().findViewById<CheckBox>(R.id.cbNotifications).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked){
                requireView().findViewById<LinearLayout>(R.id.cnlNotifications).visibility = View.VISIBLE
            }
            else {
                requireView().findViewById<LinearLayout>(R.id.cnlNotifications).visibility = View.GONE
            }
        }
    }


    /**
     * Shared by the close button and the exit observer, so both paths lead to the same alert list
     * destination.
     */
    private fun closeWindow() {
        val action = AlertDetailFragmentDirections.actionAlertDetailFragmentToAlertListFragment()
        Navigation.findNavController(viewDataBinding.root).navigate(action)
    }

    private fun openTypeValueList() {
        MaterialDialog(requireContext()).show{
            // Pre-checks the positions in numberListOfSelectedAttributes. For example, [0, 2] over
            // three attributes checks the first and third. waitForPositiveButton delays the
            // callback until Select is pressed, and allowEmptySelection = false keeps Select
            // disabled while nothing is checked. The returned indices are positions in
            // attributeList.
            listItemsMultiChoice(items = viewModel.attributeList, initialSelection = viewModel.numberListOfSelectedAttributes.toIntArray(), waitForPositiveButton = true, allowEmptySelection = false){
                    _,indices,_->
                viewModel.saveSelectedTypeAttributes(indices)
            }
            positiveButton(R.string.text_select)
            // Closing skips the callback, so the view model's selection stays unchanged.
            negativeButton(R.string.close) { dialog ->
                dialog.dismiss()
            }
        }
    }

    private fun saveAlert(){
        MaterialDialog(requireContext()).show{
            message(R.string.text_save_alert) { }
            positiveButton(R.string.save) {
                // Save runs only on the positive button, and the fragment does not wait here for
                // any result.
                viewModel.saveAlert()
            }
            negativeButton(R.string.close) { dialog ->
                dialog.dismiss()
            }
        }
    }

    private fun openDeviceList() {
        MaterialDialog(requireContext()).show{
            // Same picker pattern as the attribute list. The indices are positions in
            // titleListOfDevice, with the current selection pre-checked.
            listItemsMultiChoice(items = viewModel.titleListOfDevice, initialSelection = viewModel.numberListOfSelectedDevices.toIntArray(), waitForPositiveButton = true, allowEmptySelection = false){
                _,indices,_->
                viewModel.saveSelectedDevices(indices)
            }
            positiveButton(R.string.text_select)
            negativeButton(R.string.close) { dialog ->
                dialog.dismiss()
            }
        }
    }

    private fun openTypeList() {
        MaterialDialog(requireContext()).show{
            // Single choice with no initial selection, so nothing is pre-marked. The callback
            // receives one position in typeTitleList.
            listItemsSingleChoice(items = viewModel.typeTitleList){
                _,index,_->
                viewModel.newTypeSelected(index)
            }
            positiveButton(R.string.text_select)
            negativeButton(R.string.close) { dialog ->
                dialog.dismiss()
            }
        }
    }

    private fun openGeofenceList() {
        MaterialDialog(requireContext()).show{
            // Same multi-choice pattern for geofences, pre-checked from
            // selectedGeofenceNumberList.
            listItemsMultiChoice(items = viewModel.geofenceList, initialSelection = viewModel.selectedGeofenceNumberList.toIntArray(), waitForPositiveButton = true, allowEmptySelection = false){
                    _,indices,_->
                viewModel.saveSelectedGeofences(indices)
            }
            positiveButton(R.string.text_select)
            negativeButton(R.string.close) { dialog ->
                dialog.dismiss()
            }
        }
    }

    /**
     * Called by adapter rows. The index is the row's position in the last submitted notification
     * list, and it is forwarded unchanged.
     */
    override fun onCheckBoxClicked(index: Int, newStatus: Boolean) {
        viewModel.updateNotificationItemActiveStatus(index, newStatus)
    }

    /**
     * Each text edit in a row is forwarded right away with its row position. The view model holds
     * the value, so this fragment does not keep it.
     */
    override fun onInputChanged(index: Int, text: CharSequence) {
        viewModel.updateNotificationInputValue(index, text)
    }

}
