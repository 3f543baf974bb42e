/*
 * Shows the event list of whichever device is selected in the activity-wide shared view model.
 * onCreateView inflates the layout and wires the list to its adapter, and onActivityCreated then
 * subscribes to three streams: device selection, error messages and event lists. Each valid
 * selection sets the title and listeners and asks the fragment's own view model for that device's
 * events. Each list update hides the loader and either fills the adapter or shows the empty text.
 * Scrolling to the bottom requests the next page.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceEvents

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceEvents.viewmodelRepository.DeviceEventsViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.ToolsActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.adapters.NotificationsAdapter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.device_events_fragment.view.*

import org.jetbrains.anko.support.v4.intentFor
import org.jetbrains.anko.toast

class DeviceEventsFragment : androidx.fragment.app.Fragment() {

    private lateinit var rootView: View
    private lateinit var eventsAdapter: NotificationsAdapter

    /**
     * Scoped to this fragment, while the shared view model below is scoped to the hosting
     * activity, so every fragment of that activity gets the same instance.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(DeviceEventsViewModel::class.java) }
    private val sharedViewModel by lazy {
        ViewModelProviders.of(activity!!).get(MainFragmentsSharedViewModel::class.java)
    }


    companion object {
        fun newInstance(): DeviceEventsFragment {
            return DeviceEventsFragment()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.device_events_fragment, container, false)

        prepareRv()

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so rootView, the adapter and viewLifecycleOwner all exist
        // before any observer can fire.
        setObservers()
    }

    private fun prepareRv() {
        eventsAdapter = NotificationsAdapter {
        }

        rootView.rcDeviceEvents.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rootView.rcDeviceEvents.adapter = eventsAdapter
    }


    private fun setObservers() {
        sharedViewModel.observeSelectedDevice().observe(viewLifecycleOwner, Observer {
            // The safe call makes the right side work even though `and` evaluates both sides: null
            // gives false and true, and id 0 gives true and false, so both cases take the else
            // branch.
            if ((it != null) and (it?.id != 0)) {
                setDeviceTitle(it!!)
                setListeners(it!!)
                viewModel.getDeviceEvents(it.id)
            } else {
                sharedViewModel.showBottomNavigation(false)
            }

        })

        viewModel.observeErrorMessage().observe(this, Observer {
            // This fixed marker string gets the generic localized message; any other string is
            // shown as it arrives.
            if (it.equals("response_just_error")) {
                requireActivity().toast(getString(R.string.something_wrong))
            } else requireActivity().toast(it)
        })

        viewModel.observeDeviceEventsList().observe(this, Observer {
            // Hidden on every update, so an empty next page also ends the spinner started by the
            // scroll listener.
            rootView.pbEventLoader.visibility = View.GONE
            // A null or empty list only shows the no-events text and leaves whatever the adapter
            // already holds.
            if (it!=null && it.size >0){
                Log.e("lis", "submited list, size "+it.size)
                rootView.tvNoEvents.visibility = View.GONE
                rootView.pbEventLoader.visibility = View.GONE
                eventsAdapter.submitList(it)
            }
            else{
                Log.e("lis", "submited list null")
                rootView.tvNoEvents.visibility = View.VISIBLE
            }
        })
    }


    private fun setListeners(dev: Device) {
        rootView.fabMoreEvents.setOnClickListener {
            // With CLEAR_TOP, an existing ToolsActivity in the task is brought forward and the
            // activities above it are removed. The current activity is then finished.
            startActivity(intentFor<ToolsActivity>().apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
            activity?.finish()
        }

        // Load the next page once the list is scrolled to the bottom; the container holds one
        // listener, which a later device replaces and which goes with the view
        rootView.nsvDeviceEventsContainer.setOnScrollChangeListener { _: NestedScrollView, _: Int, _: Int, _: Int, _: Int ->
            val view = rootView.nsvDeviceEventsContainer.getChildAt(rootView.nsvDeviceEventsContainer.childCount - 1)
            // For example, a child bottom of 2000, a height of 800 and scrollY of 1200 give 0,
            // which triggers a load, while scrollY 1199 gives 1 and does not.
            val diff = view.bottom - (rootView.nsvDeviceEventsContainer.height + rootView.nsvDeviceEventsContainer.scrollY)
            // The loading check stops repeated scroll callbacks at the bottom from requesting the
            // same page twice.
            if ((diff == 0) && !viewModel.isLoadingNewEvents()){
                rootView.pbEventLoader.visibility = View.VISIBLE
                viewModel.getNextPage()
            }
        }

    }


    private fun setDeviceTitle(dev: Device) {
        // The title is the device name, a space, then the localized events word.
        rootView.tvDeviceNameEvents.text = dev.name + " " + getString(R.string.events)
    }

}
