/*
 * Shows the devices of the group selected in the shared view model as a list, with text search,
 * chunked paging for large groups and per-device actions. onViewCreated builds the adapter, search
 * and add button; onActivityCreated then obtains the fragment-scoped DevicesViewModel and the
 * activity-scoped MainFragmentsSharedViewModel and registers observers, so the adapter exists
 * before any group is submitted. Adapter callbacks send a selection to the shared model, a
 * checkbox tap to changeDeviceActivation and the more button to a DeviceMoreFragment dialog.
 * Activation results return through the view model's success and error observers, which post a
 * notice into flRootParent.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.views

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.AddEditObjectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.viewmodels.DevicesViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.utils.DevicesAdapter
import android.gpswox.com.gpswoxclientv3.utils.helpers.DialogsHelper
import android.gpswox.com.gpswoxclientv3.utils.networking.NetworkingHelper
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import kotlinx.android.synthetic.main.devices_fragment.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class DevicesFragment : Fragment(R.layout.devices_fragment) {

    private lateinit var sharedViewModel: MainFragmentsSharedViewModel
    /**
     * Assigned in onActivityCreated, so the scroll and search listeners can only use it once that
     * has run.
     */
    internal lateinit var viewModel: DevicesViewModel
    internal lateinit var adapter: DevicesAdapter

    companion object {
        fun newInstance() = DevicesFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prepareRecyclerView()
        setupSearch()
        setListeners()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DevicesViewModel::class.java)
        // Scoped to the activity, so other fragments of the same activity share the selected group
        // and the active device.
        sharedViewModel = ViewModelProviders.of(activity!!).get(MainFragmentsSharedViewModel::class.java)
        setObservers()
    }

    private fun prepareRecyclerView() {
        adapter = DevicesAdapter(::onDeviceSelected, ::onDeviceMoreClick, ::onDeviceCheckboxClick)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        rcDevicesSelect.layoutManager = layoutManager
        rcDevicesSelect.adapter = adapter

        // Loads the next chunk of devices once the scroll view reaches its bottom
        nswDevicesFragment?.let { scrollView ->
            scrollView.viewTreeObserver
                ?.addOnScrollChangedListener {

                    // The last child holds the content; a diff of zero means its bottom is exactly
                    // visible, e.g. bottom 2000, height 800, scrollY 1200 gives 0.
                    val view = scrollView.getChildAt(scrollView.childCount - 1)
                    val diff = view.bottom - (scrollView.height + scrollView.scrollY)

                    // getChunkedList is checked for null so that groups that were never chunked do
                    // not trigger paging.
                    if (diff == 0 && viewModel.getChunkedList() != null) {
                        // The stored position is advanced first, then the list for that new
                        // position is requested and submitted.
                        val chunkPos = viewModel.getChunkedListPosition() + 1
                        viewModel.setSelectedChunkedListPart(chunkPos)
                        adapter.submitList(viewModel.getNewChunkedList(chunkPos))
                    }
                }
        }
    }

    private fun onDeviceMoreClick(deviceMore: Device) {
        // The device is passed to the dialog as a JSON string built by Gson.
        val fragment = DeviceMoreFragment.newInstance(Gson().toJson(deviceMore))
        fragmentManager?.let { fragment.show(it, "test") }
    }

    private fun onDeviceSelected(device: Device?) {

        if (device != null) {
            sharedViewModel.setSelectedDevice(device)
            // Only a non-null selection updates the shared model and closes the drawers.
            sharedViewModel.closeDrawers(true)
        }
    }

    private fun onDeviceCheckboxClick(deviceCheck: Device) {
        viewModel.changeDeviceActivation(deviceCheck)
    }

    private fun setListeners() {
        fabAddNewDevice.setOnClickListener {
            context?.startActivity(Intent(context, AddEditObjectActivity::class.java))
        }
    }

    private fun setupSearch() {
        etSearchDevice.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty query restores the whole list at once, without a background step.
                if (text.isNullOrEmpty()) {
                    adapter.submitList(viewModel.getDevicesList())
                } else {
                    doAsync {
                        // Case-insensitive substring match on the name; a device with a null name
                        // yields null rather than true and is left out.
                        val list = viewModel.getDevicesList().filter { it.name?.toLowerCase()?.contains(text.toString().toLowerCase()) == true }.toMutableList()
                        // The filtering runs off the main thread and only the adapter update
                        // returns to it.
                        uiThread {
                            adapter.submitList(list)
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {

            }
        })
    }

    private fun setObservers() {
        sharedViewModel.selectedGroup.observe(viewLifecycleOwner, Observer { devicesGroup ->
            viewModel.setCurrentDevicesGroup(devicesGroup)

            // Large groups are split into chunks in the background
            if (devicesGroup.items.size > 151) {
                // Only groups of more than 151 items are chunked, in parts of 100; chunk 0 is built
                // in the background after currentDevicesGroup is set.
                doAsync {
                    // For example 300 items give three chunks of 100, and 152 items give chunks of
                    // 100 and 52.
                    viewModel.setChunkedList(devicesGroup.items.chunked(100))
                    val firstChunk = viewModel.getNewChunkedList(0)
                    uiThread {
                        adapter.submitList(firstChunk)
                    }
                }

            } else {
                // Groups of up to 151 items are submitted whole, so the scroll listener finds no
                // chunked list.
                adapter.submitList(devicesGroup.items)
            }
        })

        // The error is turned into text by NetworkingHelper before it is shown.
        viewModel.errorMessageObserver().observe(viewLifecycleOwner, Observer { error ->
            DialogsHelper.notifyUserInView(
                context,
                500,
                flRootParent,
                NetworkingHelper.getRightErrorMessage(error)
            )
        })

        viewModel.successObserver().observe(viewLifecycleOwner, Observer { device ->
            sharedViewModel.deviceActive.value = device
            DialogsHelper.notifyUserInView(
                context,
                200,
                flRootParent,
                "Request was successful"
            )
        })

    }
}
