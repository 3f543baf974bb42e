/*
 * A full-screen dialog takes the group from the activity-wide shared view model and gives its id,
 * title and devices to its own view model. The device list shows that view model's paginated list,
 * and scrolling to the bottom asks for the next page. Save copies the typed title into the view
 * model and passes on the tag from the arguments. When the view model reports that devices must be
 * reloaded, the dialog has the shared view model fetch them and then closes.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.views

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.viewmodels.SaveEditDevicesGroupsFragmentDialogViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.utils.adapters.GroupDevicesSelectAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_save_edit_devices_groups.view.*

/**
 * Creates a device group or edits one: its title and a list of every device to tick, a hundred at a time.
 * The group comes from the shared view model; [newInstance]'s tag says whether it is new or stored.
 */
class SaveEditDevicesGroupsFragmentDialog : DialogFragment() {

    private lateinit var viewModel: SaveEditDevicesGroupsFragmentDialogViewModel
    private lateinit var sharedViewModel: MainFragmentsSharedViewModel
    private val adapter = GroupDevicesSelectAdapter()

    companion object {
        private const val SAVE_TAG = "save_tag"

        fun newInstance(tag: String) = SaveEditDevicesGroupsFragmentDialog().apply {
            arguments = Bundle().apply { putString(SAVE_TAG, tag) }
        }
    }

    override fun getTheme() = R.style.FullScreenDialogStyle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_save_edit_devices_groups, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This view model is scoped to the dialog, so it outlives a configuration change of the
        // dialog. The shared one is scoped to the activity, which is how the dialog sees the group
        // its caller put there.
        viewModel = ViewModelProviders.of(this).get(SaveEditDevicesGroupsFragmentDialogViewModel::class.java)
        sharedViewModel = ViewModelProviders.of(requireActivity()).get(MainFragmentsSharedViewModel::class.java)

        view.rcGroupDevices.layoutManager = LinearLayoutManager(context)
        view.rcGroupDevices.adapter = adapter
        view.rcGroupDevices.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy > 0 keeps this to downward scrolls. A false canScrollVertically(1) means the
                // list's bottom has been reached.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) viewModel.paginateList()
            }
        })

        // This runs only on first creation. After a recreation the dialog's view model still holds
        // the id, title and list, so copying the group again would overwrite the user's changes.
        if (savedInstanceState == null) {
            sharedViewModel.groupForDialog.value?.let { group ->
                viewModel.setGroupId(group.id)
                viewModel.setGroupTitle(group.title)
                view.etGroupTitle.setText(group.title)
                // An empty group leaves the view model's device list as it was.
                if (group.items.isNotEmpty()) viewModel.setIncomesDevicesList(group.items.toMutableList())
            }
        }

        viewModel.paginatedList.observe(viewLifecycleOwner) { adapter.submitList(it) }
        viewModel.getErrorMessageObserver().observe(viewLifecycleOwner) { message ->
            message?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() }
        }
        // This is set after a save succeeds. Reloading the shared devices before dismissing lets
        // the screen behind the dialog show the changed group.
        viewModel.devicesRecallNeeded.observe(viewLifecycleOwner) { recall ->
            if (recall) {
                sharedViewModel.fetchDevices()
                dismiss()
            }
        }

        view.fabSaveGroup.setOnClickListener {
            viewModel.setGroupTitle(view.etGroupTitle.text.toString())
            // With no arguments the tag becomes an empty string, and that is what saveGroup
            // receives.
            viewModel.saveGroup(arguments?.getString(SAVE_TAG).orEmpty())
        }
        view.fabExit.setOnClickListener { dismiss() }
    }
}
