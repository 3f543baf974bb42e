/*
 * Shows the history timeline as a vertical list. When an entry is tapped, it records that entry on
 * a view model shared through the hosting activity and moves to the history map screen. The list
 * and adapter are built in onCreateView, and the observer that feeds the adapter is attached later
 * in onActivityCreated, so the adapter exists before the first list arrives.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.route

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.HistoryDetailsViewModel
import android.gpswox.com.gpswoxclientv3.utils.adapters.HistoryTimelineAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RouteFragment : Fragment() {

    private lateinit var rootView: View
    /**
     * Scoped to the activity rather than the fragment, so the map screen reached by navigation
     * gets the same instance and sees the selection stored here.
     */
    private val sharedViewModel: HistoryDetailsViewModel by lazy {
        ViewModelProviders.of(activity!!)[HistoryDetailsViewModel::class.java]
    }

    private lateinit var adapter: HistoryTimelineAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_route, container, false)

        initRc()

        return rootView
    }

    private fun initRc() {
        adapter = HistoryTimelineAdapter(){
            // The selection is stored before navigating so the destination can read it when it
            // opens.
            sharedViewModel.selectedRouteItem(it)
            findNavController().navigate(R.id.historyMapFragment)
        }
        val rc = rootView.findViewById<RecyclerView>(R.id.rcHistoryTimeline)
        rc.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rc.adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setObservers()
    }

    private fun setObservers(){
        // Bound to the view's lifecycle, so emitted lists reach the adapter only while this view
        // exists, and the observer goes away with the view.
        sharedViewModel.observeItemsForTimeline().observe(viewLifecycleOwner, Observer {
            adapter.submitList(it)
        })
    }

}
