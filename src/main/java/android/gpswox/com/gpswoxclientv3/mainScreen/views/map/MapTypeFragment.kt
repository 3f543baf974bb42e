/*
 * Shows a bottom sheet with two horizontal image lists, map types and map utilities, both fed by
 * the activity-scoped MainFragmentsSharedViewModel. onCreateView inflates the layout and builds
 * the utilities adapter, and onActivityCreated then observes the view model's two lists. That
 * order matters because both observers use the lateinit mView and utilitiesAdapter. Taps on
 * utility items go back to the view model through updateUtilitiesSelections.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.map

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.utils.adapters.MultiSelectImagesAdapter
import android.gpswox.com.gpswoxclientv3.utils.adapters.SelectableImageAdapter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.fragment_map_type.view.*

class MapTypeFragment : BottomSheetDialogFragment() {
    private var mContext: Context? = null
    lateinit var mView: View
    lateinit var utilitiesAdapter: MultiSelectImagesAdapter

    companion object {
        val TAG = "MapTypeFragment"

        fun newInstance(): MapTypeFragment {
            return MapTypeFragment()
        }
    }

    // Scoped to the host activity rather than to this fragment, so other fragments of the same
    // activity get the same instance and share its state; the !! throws if this is first read
    // while the fragment is detached.
    internal val mMainFragmentsSharedViewModel by lazy {
        ViewModelProviders
                .of(activity!!)
                .get(MainFragmentsSharedViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_map_type, container, false)
        mContext = context

        mView.rcMapType.layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
        )

        mView.rcUtilities.layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
        )

        // Must run before the adapter is attached below and before onActivityCreated, since
        // utilitiesAdapter is lateinit and reading it earlier throws.
        setupUtilitiesAdapter()
        Log.e(TAG, "mapTypeFragment")
        mView.rcUtilities.adapter = utilitiesAdapter
        return mView
    }

    private fun setupUtilitiesAdapter() {
        // Built once per view. Each tapped item is passed whole to the view model, and the shown
        // list changes only when mapUtilitiesList emits again.
        utilitiesAdapter = MultiSelectImagesAdapter {
            Log.e(TAG, "selectedItem: ${it.imageId}")
            mMainFragmentsSharedViewModel.updateUtilitiesSelections(it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment itself, not its view lifecycle, is the owner, so these observers stay
        // registered while the fragment lives. Every map-type emission builds a fresh
        // SelectableImageAdapter instead of updating the old one.
        mMainFragmentsSharedViewModel.mapTypesList.observe(
                this,
                Observer { list ->
                    mView.rcMapType.adapter = SelectableImageAdapter(list, MapTypeSelectionHandler(this))
                })
        mMainFragmentsSharedViewModel.mapUtilitiesList.observe(
                this,
                Observer { list ->
                    // clear first so the adapter redraws every item
                    utilitiesAdapter.submitList(null)
                    utilitiesAdapter.submitList(list)
                }
        )
    }


}
