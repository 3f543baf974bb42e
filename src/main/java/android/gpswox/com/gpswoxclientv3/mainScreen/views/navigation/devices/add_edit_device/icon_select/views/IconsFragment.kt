/*
 * Shows the device icons in a four-column grid and passes the tapped icon to the view model that
 * the host activity shares. onCreateView builds the adapter and the RecyclerView first, and
 * onActivityCreated then starts observing the icon data. This order means the lateinit adapter
 * exists before the first list is submitted. A tap sends the view model a map that marks the
 * result as type "icon" and carries the icon id as a string.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.views

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.IconSelectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.icon_select.viewmodels.IconSelectViewModel
import android.gpswox.com.gpswoxclientv3.utils.adapters.Decorators.GridSpacingItemDecoration
import android.gpswox.com.gpswoxclientv3.utils.adapters.IconSelectAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class IconsFragment : Fragment() {

    private lateinit var adapter: IconSelectAdapter
    private lateinit var rootView: View

    private val viewModel: IconSelectViewModel by lazy {
        ViewModelProviders.of(activity!!).get(IconSelectViewModel::class.java)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_icons, container, false)
        setupRc()
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setObservers()
    }

    private fun setupRc() {
        // The click callback turns the clicked value into its string form with a template and
        // stores it under IconSelectActivity.KEY_ID, next to KEY_TYPE set to "icon".
        adapter = IconSelectAdapter(
            clickListener = {
                viewModel.setSelectedIconIdForResult(hashMapOf(IconSelectActivity.KEY_TYPE to "icon", IconSelectActivity.KEY_ID to "$it"))
            }
        )
        rootView.findViewById<RecyclerView>(R.id.rcIcons).layoutManager = GridLayoutManager(context, 4)
        // The decoration is given 4, matching the span count of the GridLayoutManager above, so
        // the spacing lines up with the four columns.
        rootView.findViewById<RecyclerView>(R.id.rcIcons).addItemDecoration(
            GridSpacingItemDecoration(
                4,
                50, true
            )
        )
        rootView.findViewById<RecyclerView>(R.id.rcIcons).adapter = adapter
    }

    private fun setObservers() {
        // Each emission replaces the whole grid with the grouped icon list through submitList.
        viewModel.observeIconsInfo().observe(viewLifecycleOwner, Observer {
            adapter.submitList(it.deviceIconsGrouped.icon)
        })
    }
}
