/*
 * Shows notifications in a vertical RecyclerView and loads them page by page from
 * NotificationsViewModel. A new page is requested when the user scrolls to the bottom, and a
 * swipe-to-refresh restarts from page 0. Two LiveData observers drive the screen:
 * notificationsData carries each response's error or last page number, and notificationsList
 * carries the list that goes to the adapter and moves currentPage forward. The
 * loadingNotifications flag and the progress bar are set before each request and cleared by the
 * observers. Item taps are forwarded to the activity-scoped shared view model.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.ui

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setGone
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setVisible
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.notifications.viewmodels.NotificationsViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.CallError
import android.gpswox.com.gpswoxclientv3.models.notifications.NotificationsData
import android.gpswox.com.gpswoxclientv3.utils.adapters.NotificationsAdapter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class NotificationsFragment : Fragment() {

    /*
        The purpose of this class
            -To show the notifications on recylcerView with pagination functionality.
       */

    private val TAG = "NotificationsFragment"

    /**
     * Assigned in setupNotificationsRc and read by the scroll listener to work out which rows are
     * on screen.
     */
    lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Page number the next request asks for. It starts at 0, goes up by one for each non-empty
     * list that arrives, and goes back to 0 on refresh; after two non-empty lists it is 2.
     */
    private var currentPage = 0
    /**
     * Upper bound for scroll paging. It holds 5 until a response reports last_page. Requests go on
     * while currentPage <= lastPage, so with lastPage 3 the scroll listener can ask for pages 0 to
     * 3.
     */
    private var lastPage = 5
    private var loadingNotifications = false


    companion object {
        //a static function that creates a new instance of the fragment.
        fun newInstance() = NotificationsFragment()
    }

    //fragment base view model.
    private lateinit var viewModel: NotificationsViewModel

    //sharedViewModel used to communicate with activity and other fragments.
    lateinit var mMainFragmentsSharedViewModel: MainFragmentsSharedViewModel

    //recyclerAdapter to hold the notifications
    lateinit var notificationsAdapter: NotificationsAdapter

    //fragment base view.
    lateinit var rootView: View

    //override fragment base Oncreate, holding the xml.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.notifications_fragment, container, false)
        // These listeners read viewModel only when they fire, so they rely on onActivityCreated
        // having assigned it by then.
        setRefreshListener()
        setNotificationsAdapter()
        setupNotificationsRc()
        return rootView
    }

    //override activity base created, init the view models.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so it lives as long as the fragment.
        viewModel = ViewModelProviders.of(this).get(NotificationsViewModel::class.java)
        // Scoped to the activity, so other callers that use the same activity get this same
        // instance; activity!! throws if the fragment is not attached.
        mMainFragmentsSharedViewModel = ViewModelProviders.of(activity!!).get(MainFragmentsSharedViewModel::class.java)
        // Registered here because the observers use viewLifecycleOwner, which exists once
        // onCreateView has returned a view.
        setObservers()

    }

    private fun setupNotificationsRc() {
        linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rootView.findViewById<RecyclerView>(R.id.rcNotifications).layoutManager = linearLayoutManager
        setupRcPagination()
    }

    private fun setupRcPagination() {
        rootView.findViewById<RecyclerView>(R.id.rcNotifications).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls can trigger a fetch.
                if (dy > 0) {
                    val visibleItemCount: Int = linearLayoutManager.childCount
                    val totalItemCount: Int = linearLayoutManager.itemCount
                    val pastVisiblesItems: Int = linearLayoutManager.findFirstVisibleItemPosition()
                    // The flag stops repeated scroll events from sending more requests while one
                    // is in progress. Only disableLoading clears it, and that runs when the list
                    // observer fires or the page fails.
                    if (loadingNotifications.not()) {
                        // The bottom is reached when the first visible position plus the visible
                        // count covers every item. With 20 items, first visible 12 and 8 visible,
                        // 12 + 8 >= 20, so currentPage is fetched.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && currentPage <= lastPage) {
                            enableLoading()
                            viewModel.fetchNotifications(currentPage)
                        }
                    }
                }
            }
        })
    }

    private fun enableLoading() {
        loadingNotifications = true
        requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.VISIBLE
    }

    private fun disableLoading() {
        loadingNotifications = false
        requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE
    }

    private fun setRefreshListener() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.srlNotificationsContainer).setOnRefreshListener {
            enableLoading()
            // lastPage is left as it was; only the page counter restarts, so the next non-empty
            // list moves it to 1.
            currentPage = 0
            viewModel.fetchNotifications(currentPage)
        }
    }

    private fun setNotificationsAdapter() {
        // Each tapped item is handed to the shared view model, which lets other screens react to
        // it.
        notificationsAdapter = NotificationsAdapter { eventsData ->
            mMainFragmentsSharedViewModel.setNotificationClick(eventsData)
        }
        rootView.findViewById<RecyclerView>(R.id.rcNotifications).adapter = notificationsAdapter
    }

    private fun setObservers() {
        viewModel.notificationsData.observe(viewLifecycleOwner) { it ->
            if (it != null) {
                // Stops the swipe spinner for any response, whether it succeeded or failed; a
                // transport failure (null) stops it below.
                requireView().findViewById<SwipeRefreshLayout>(R.id.srlNotificationsContainer).isRefreshing = false
                if (it.errorBody == null) {
                    requireView().findViewById<TextView>(R.id.tvNoData).setGone()
                    // On success the loader is not cleared here; that waits for the
                    // notificationsList observer.
                    setLastPage(it.notificationsData)
                } else {
                    handleError(it.errorBody)
                    // No list follows a failed page, so the loader stops here.
                    disableLoading()
                }
            } else {
                // A null response stops the spinner, shows the empty text and clears loading so
                // scrolling can ask again.
                requireView().findViewById<SwipeRefreshLayout>(R.id.srlNotificationsContainer).isRefreshing = false
                requireView().findViewById<TextView>(R.id.tvNoData).setVisible()
                disableLoading()
            }
        }

        viewModel.notificationsList.observe(viewLifecycleOwner) { it ->
            Log.e(TAG, "Event List observer called, list size ->: ${it?.size}")
            Log.e(TAG, "Event List observer called, list pointer in memory ->: $it")
            requireView().findViewById<TextView>(R.id.tvNoData).setGone()
            if (it != null) {
                if (it.count() > 0) {
                    requireView().findViewById<TextView>(R.id.tvNoData).setGone()
                    requireView().findViewById<RecyclerView>(R.id.rcNotifications).setVisible()
                    notificationsAdapter.submitList(it)
                    // This only goes up for a non-empty list, so after an empty page the next
                    // scroll asks for the same page number.
                    currentPage++ //increase page number by one
                } else {
                    requireView().findViewById<TextView>(R.id.tvNoData).setVisible()
                    requireView().findViewById<RecyclerView>(R.id.rcNotifications).setGone()
                }
            } else {
                requireView().findViewById<TextView>(R.id.tvNoData).setVisible()
            }
            // Runs for every list emission, including null and empty ones, so the flag set by
            // enableLoading is always cleared.
            disableLoading()
        }
    }

    private fun handleError(errorBody: CallError?) {

        // A toast appears only when both status and message are present. Statuses -99 and -98 use
        // fixed string resources, and any other status shows the message carried in the CallError.
        val status = errorBody?.status
        val message = errorBody?.message
        if (status != null && message != null) {
            when (status) {
                -99 -> {
                    //no network connection
                    Toast.makeText(requireActivity(), R.string.check_network_connection, Toast.LENGTH_SHORT).show()
                }

                -98 -> {
                    //other exception
                    Toast.makeText(requireActivity(), R.string.errorHappened, Toast.LENGTH_SHORT).show()

                }
                else -> {
                    Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    private fun setLastPage(notificationsData: NotificationsData?) {
        // This local shadows the field, hence this.lastPage below; a null last_page or null data
        // keeps the previous bound.
        val lastPage = notificationsData?.last_page
        if (lastPage != null) {
            this.lastPage = lastPage
        }
    }

}
