/*
 * Shows a device's history messages as a paged list inside a scroll container, with a summary
 * card, sharing the activity-scoped HistoryDetailsViewModel with LogDialogFragment. Reaching the
 * bottom of the scroll asks the model for the next page unless a load is running, and the messages
 * observer resubmits the list and hides the spinner. Tapping an item stores it as selectedLog,
 * sets logClicked and shows LogDialogFragment, which reads the same model; the flag blocks a
 * second dialog until that dialog clears it. Observers are registered against viewLifecycleOwner
 * only after onCreateView has set rootView and the adapter.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.log

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.HistoryDetailsViewModel
import android.gpswox.com.gpswoxclientv3.models.history.HistoryResponse
import android.gpswox.com.gpswoxclientv3.utils.adapters.DataLogAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_log.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LogFragment : Fragment() {

    /**
     * Assigned in prepareRc during onCreateView; reading it earlier throws.
     */
    lateinit var rcAdapter: DataLogAdapter
    private lateinit var rootView: View
    /** Sits in the window's tree observer once the view is attached, so it leaves with the view. */
    private lateinit var scrollListener: ViewTreeObserver.OnScrollChangedListener

    private val sharedViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HistoryDetailsViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_log, container, false)
        prepareRc()
        setupListeners()
        return rootView;
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setObservers()
    }

    private fun setupListeners() {
        // Loads the next page of messages once the scroll reaches the bottom
        scrollListener = ViewTreeObserver.OnScrollChangedListener {
            // The last child of the scroll container marks the bottom edge of the scrollable
            // content.
            val child: View = rootView.nsvLogContainer.getChildAt(rootView.nsvLogContainer.childCount - 1)

            // Remaining distance below the visible area: with child.bottom 2000, height 800 and
            // scrollY 1200 it is 0 and a page loads; at scrollY 1150 it is 50 and nothing happens,
            // since only exactly zero triggers.
            val diff: Int = (child.bottom - (rootView.nsvLogContainer.height + rootView.nsvLogContainer.scrollY))
            if (diff == 0) {
                // Scroll events keep firing while the view rests at the bottom, so this check
                // keeps a second request from starting before the first finishes.
                if(!sharedViewModel.isLoading()){
                    // Hidden again in the messages observer once the new list arrives.
                    rootView.pbLoading.visibility = View.VISIBLE
                    sharedViewModel.fetchDeviceMessages()
                }
            }
        }
        rootView.nsvLogContainer.viewTreeObserver.addOnScrollChangedListener(scrollListener)
    }

    override fun onDestroyView() {
        // The view is already detached here, so the window's own observer is asked.
        activity?.window?.decorView?.viewTreeObserver?.removeOnScrollChangedListener(scrollListener)
        super.onDestroyView()
    }

    private fun prepareRc() {

        rcAdapter = DataLogAdapter { data ->
            if (!sharedViewModel.logClicked) {
                // Set before the dialog is shown so a fast second tap is ignored and only one
                // dialog opens.
                sharedViewModel.logClicked = true
                sharedViewModel.selectedLog = data

                val logDialog = LogDialogFragment.newInstance()
                val transaction = fragmentManager?.beginTransaction()

                transaction?.let { logDialog.show(it, "detailedLog") }
            }
        }

        rootView.rcLog.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rootView.rcLog.adapter = rcAdapter
    }

    private fun setObservers() {

        sharedViewModel.observeHistoryMessagesData().observe(viewLifecycleOwner, Observer { list ->
            if (list != null) {
                // The background block does nothing but post back, so submitList and the spinner
                // update run on the main thread.
                doAsync {
                    uiThread {
                        rcAdapter.submitList(list)
                        rootView.pbLoading.visibility = View.GONE
                    }
                }
            }
        })

        sharedViewModel.observeHistoryResponse().observe(viewLifecycleOwner, Observer {
            // A null response is ignored and the card keeps its previous values.
            if (it != null) setCardInfo(it)
        })
    }

    private fun setCardInfo(history: HistoryResponse) {
        // The summary values are shown as the strings held in the response, with no formatting
        // applied here.
        rootView.tvDistanceSum.text = history.distanceSum
        rootView.tvTopSpeed.text = history.topSpeed
        rootView.tvMoveDuration.text = history.moveDuration
        rootView.tvStopDuration.text = history.stopDuration
        rootView.tvFuelConsumption.text = history.fuelConsumption
    }


}
