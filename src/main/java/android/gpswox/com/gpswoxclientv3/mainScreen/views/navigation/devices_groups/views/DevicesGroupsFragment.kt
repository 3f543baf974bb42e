/*
 * Lists the device groups from the activity-shared view model in a searchable RecyclerView and
 * opens the save/edit dialog. Each new group list is saved into the fragment's view model, copied
 * into a local unfiltered list and shown, and the search text filters that copy. Tapping a row
 * stores the group and a navigate flag in the shared view model. The edit action shows a progress
 * bar and waits for the fragment view model's result before opening the dialog in edit mode, and
 * the floating button opens it in create mode. The adapter is built in onCreateView, but the view
 * models and observers are set in onActivityCreated, so row clicks can reach the view models only
 * after that second step.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.views

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.base.BaseFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices_groups.viewmodels.DevicesGroupsViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.utils.adapters.DevicesGroupsSelectAdapter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class DevicesGroupsFragment : BaseFragment() {

    private lateinit var rootView: View
    private lateinit var viewModel: DevicesGroupsViewModel
    private lateinit var sharedViewModel: MainFragmentsSharedViewModel
    private lateinit var devicesGroupsAdapter: DevicesGroupsSelectAdapter
    /**
     * Full list as last received, kept so that filtering always starts from every group rather
     * than from the adapter's current subset.
     */
    private val originalDevicesGroupList = mutableListOf<DevicesCallResult>()
    private lateinit var saveEditDialog : SaveEditDevicesGroupsFragmentDialog

    companion object {
        fun newInstance(): DevicesGroupsFragment {
            return DevicesGroupsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.devices_groups_fragment, container, false)

        setupRc()
        setupListeners()

        return rootView
    }

    private fun setupListeners() {
        rootView.findViewById<EditText>(R.id.etSearchGroup).addTextChangedListener(object :  TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Matches the title as a case-insensitive substring, so typing "tr" keeps a group
            // titled "Trucks", and clearing the text shows every group again. The empty branch
            // passes a copy, so the adapter never holds the list that is cleared when new groups
            // arrive.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(s?.length!! >0){
                    devicesGroupsAdapter.submitList(originalDevicesGroupList.filter { it.title.lowercase().contains(s.toString().lowercase()) }.toList())
                }else {
                    devicesGroupsAdapter.submitList(originalDevicesGroupList.toList())
                }
            }
        })

        rootView.findViewById<FloatingActionButton>(R.id.fabAddNewGroup).setOnClickListener {
            createNewGroup()
        }
    }

    private fun createNewGroup() {
        val selectedGroup = DevicesCallResult()
        selectedGroup.title = ""
        // A new group starts with an empty title and every device unselected, and it is put into
        // the shared view model before the dialog is shown.
        selectedGroup.items = viewModel.getAllDevicesDeselected()
        sharedViewModel.setGroupForDialog(selectedGroup)

        saveEditDialog = SaveEditDevicesGroupsFragmentDialog.newInstance("devices_groups_create_new")
        // With no fragment manager, as when the fragment is detached, no dialog opens.
        fragmentManager?.beginTransaction()?.let { saveEditDialog.show(it, "save_edit_devices_groups") }
    }


    private fun setupRc() {

        setupAdapterAndItListeners()

        rootView.findViewById<RecyclerView>(R.id.rcGroupSelect).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rootView.findViewById<RecyclerView>(R.id.rcGroupSelect).adapter =  devicesGroupsAdapter
    }

    private fun setupAdapterAndItListeners() {

        // The first callback handles a row tap and the second the edit action.
        devicesGroupsAdapter = DevicesGroupsSelectAdapter(    {deviceGroup : DevicesCallResult ->
                                                                                                    sharedViewModel.setSelectedGroup(deviceGroup)
                                                                                                    sharedViewModel.setShouldNavigateToDevices(true)
                                                                                                },  {  onGroupEditClick(it) })
    }

    private fun onGroupEditClick(groupItem: DevicesCallResult) {
        showSmallProgressBar()
        viewModel.setOnGroupMoreClickAction(groupItem)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The fragment's view model lives as long as this fragment; the shared one is scoped to
        // the activity, so other fragments of that activity get the same instance.
        viewModel = ViewModelProviders.of(this).get(DevicesGroupsViewModel::class.java)
        sharedViewModel = ViewModelProviders.of(requireActivity()).get(MainFragmentsSharedViewModel::class.java)

        setObservers()
    }

    private fun setObservers() {
        // Observed with the view lifecycle, so the callback stops when the view is destroyed.
        sharedViewModel.devicesCallResult.observe(viewLifecycleOwner){
            Log.e("devicesGroup", "observerCalled")
            viewModel.saveAllDevices(it)
            originalDevicesGroupList.clear()
            originalDevicesGroupList.addAll(it)
            devicesGroupsAdapter.submitList(it)
        }


        viewModel.onMoreGroupClickResult.observe(this@DevicesGroupsFragment, Observer {
            // Null results are skipped, so no dialog opens for them. For a non-null result, the
            // progress bar shown by the edit click is cancelled once the dialog is requested.
            it?.let {
                sharedViewModel.setGroupForDialog(it)

                saveEditDialog = SaveEditDevicesGroupsFragmentDialog.newInstance("devices_groups_edit_existing")
                fragmentManager?.beginTransaction()?.let { transaction -> saveEditDialog.show(transaction, "save_edit_devices_groups") }
                cancelSmallProgressBar()
                viewModel.saveData(null)
            }
        })
    }

}
