/*
 * Shows a full-screen dialog that lists titles from one of five setup categories. The category is
 * chosen by an integer "type" argument, and the data comes from a ViewModel shared with the host
 * activity. newInstance stores the type. onCreateView reads it, inflates the layout and attaches
 * the adapter. onActivityCreated then sets the title, observes the matching LiveData and maps each
 * item to one string for the adapter. A scroll listener asks the ViewModel for the next page when
 * the bottom is reached and nothing is loading. rootView must be inflated before initRc, setTitle
 * or the listeners touch it.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.SetupSharedViewModel
import android.gpswox.com.gpswoxclientv3.utils.adapters.DialogTitlesAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.android.synthetic.main.fragment_dialog_detailed_setup_list_.view.*

class DetailedSetupListFragmentDialog : DialogFragment() {

    private var isArgumentsValid = false
    // -1 means no type was read; only 1 to 5 are handled, and anything else shows an error toast
    // and closes the dialog.
    private var selectedType = -1
    private lateinit var rootView: View
    // Scoped to the activity, so the dialog reads the same ViewModel instance as its host; the
    // first access needs an attached activity because of the non-null assertion.
    private val sharedViewModel by lazy {
        ViewModelProviders.of(activity!!).get(SetupSharedViewModel::class.java)
    }
    private val rcAdapter: DialogTitlesAdapter =
        DialogTitlesAdapter()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimations


        // With no arguments, dismiss is requested but inflation still runs, so selectedType stays
        // -1 and onActivityCreated falls into its else branch.
        arguments?.let {
            selectedType = it.getInt("type")
            isArgumentsValid = true
        } ?: dismiss()

        rootView = inflater.inflate(R.layout.fragment_dialog_detailed_setup_list_, container, false)

        initRc()

        return rootView
    }

    private fun initRc() {
        rootView.rcDialogRc.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rootView.rcDialogRc.adapter = rcAdapter
    }

    private fun setGlobalListeners() {
        rootView.fabCloseDialog.setOnClickListener { dismiss() }

        rootView.nsvDialogRoot.viewTreeObserver.addOnScrollChangedListener {

            // The last child is the scrolling content. Its bottom equals height plus scrollY only
            // at the very end, e.g. bottom 2000, height 800, scrollY 1200 gives 0.
            val view = rootView.nsvDialogRoot.getChildAt(rootView.nsvDialogRoot.childCount - 1)

            // Request the next page once the list is scrolled to the very bottom
            if (view.bottom - (rootView.nsvDialogRoot.height + rootView.nsvDialogRoot.scrollY) == 0) {
                // Scroll events keep firing at the bottom, so this check stops repeated page
                // requests while one is loading; type 1 has no branch, so groups are never paged.
                if(!sharedViewModel.isLoading()) {
                    when (selectedType) {
                        2 -> sharedViewModel.getNextUserDriversPage()
                        3 -> sharedViewModel.getNextEventsPage()
                        4 -> sharedViewModel.getNextGprsTemplatesPage()
                        5 -> sharedViewModel.getNextSmsTemplatesPage()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to fill the screen in both directions.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        when(selectedType){
            1 -> {
                setTitle(getString(R.string.objectGroups))
                sharedViewModel.observeGroupsData().observe(viewLifecycleOwner) {
                    rcAdapter.submitList(it.map { it.title })
                }
            }
            2 -> {
                setTitle(getString(R.string.drivers))
                sharedViewModel.observeUserDriversData().observe(viewLifecycleOwner) {
                    rcAdapter.submitList(it.map { it.name })
                }
            }
            3 -> {
                setTitle(getString(R.string.events))
                sharedViewModel.observeCustomEventsList().observe(viewLifecycleOwner) {
                    rcAdapter.submitList(it.map { it.protocol })
                }
            }
            4 -> {
                setTitle(getString(R.string.gprsTemplates))
                sharedViewModel.observeGprsTemplesList().observe(viewLifecycleOwner) {
                    rcAdapter.submitList(it.map { it.title })
                }
            }
            5 -> {
                setTitle(getString(R.string.sms_templates))
                sharedViewModel.observeSmsTemplesList().observe(viewLifecycleOwner) {
                    rcAdapter.submitList(it.map { it.title })
                }
            }
            else -> {
                Toast.makeText(requireActivity(), R.string.something_wrong, Toast.LENGTH_SHORT).show()
                dismiss()
            }
        }

        // Cleared before the listener is attached, so a flag left true cannot block the first page
        // request.
        sharedViewModel.setLoading(false)
        setGlobalListeners()
    }

    private fun setTitle(title: String){
        // Requires rootView to be inflated already, which onCreateView does before this runs.
        rootView.findViewById<TextView>(R.id.tvDialogTitle).text = title
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogStyle
    }

    companion object {
        /**
         * The type is read back under the same "type" key in onCreateView.
         */
        fun newInstance(type: Int) =
            DetailedSetupListFragmentDialog().apply {
                val bundle = Bundle()
                bundle.putInt("type", type)
                arguments = bundle
            }

    }

}
