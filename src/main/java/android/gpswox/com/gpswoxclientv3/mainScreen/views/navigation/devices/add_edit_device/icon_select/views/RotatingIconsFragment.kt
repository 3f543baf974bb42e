/*
 * Shows the rotating device icons as a four-column grid and reports the icon the user taps.
 * onCreateView builds the adapter and grid, and onActivityCreated later starts observing the icons
 * data. Each emission replaces the adapter's list with the rotating group. A tap hands a map with
 * type "rotating" and the icon id to a view model scoped to the host activity, so the activity and
 * sibling fragments see the same selection.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.views

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.IconSelectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.viewmodels.IconSelectViewModel
import android.gpswox.com.gpswoxclientv3.models.edit_device.IconsDataModel
import android.gpswox.com.gpswoxclientv3.utils.adapters.Decorators.GridSpacingItemDecoration
import android.gpswox.com.gpswoxclientv3.utils.adapters.RotatingIconSelectAdapter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RotatingIconsFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var adapter: RotatingIconSelectAdapter

    /**
     * Scoped to the activity, not the fragment, so the selection is shared with the host. Being
     * lazy, it is only resolved on first use, when the fragment is attached; activity!! throws if
     * it is used before then.
     */
    private val viewModel: IconSelectViewModel by lazy {
        ViewModelProviders.of(activity!!).get(IconSelectViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_rotating_icons, container, false)
        setupRc()
        return rootView
    }

    private fun setupRc() {

        // The id is turned into a string before it goes into the result map, so the receiver gets
        // string values for both type and id.
        adapter = RotatingIconSelectAdapter { id ->
            // key 11 holds the icon group, key 13 the selected icon id
            viewModel.setSelectedIconIdForResult(hashMapOf(IconSelectActivity.KEY_TYPE to "rotating", IconSelectActivity.KEY_ID to id.toString()))
        }

        // The decoration below is also given 4, the same number as the grid's column count.
        rootView.findViewById<RecyclerView>(R.id.rcRotatingIcons).layoutManager =
            GridLayoutManager(this.context, 4)

        rootView.findViewById<RecyclerView>(R.id.rcRotatingIcons).addItemDecoration(
            GridSpacingItemDecoration(4, 50, true)
        )
        rootView.findViewById<RecyclerView>(R.id.rcRotatingIcons).adapter = adapter


    }

    /**
     * Runs after onCreateView, so the lateinit adapter already exists when the observer first
     * calls submitList.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setObservers()
    }

    private fun setObservers() {
        Log.e("iconId", viewModel.getSelectedIconId().toString())
        // Observing with viewLifecycleOwner ends the subscription when the view is destroyed, so a
        // recreated view does not collect duplicate observers.
        viewModel.observeIconsInfo().observe(viewLifecycleOwner) { model: IconsDataModel ->
            adapter.submitList(model.deviceIconsGrouped.rotating)
        }
    }
}
