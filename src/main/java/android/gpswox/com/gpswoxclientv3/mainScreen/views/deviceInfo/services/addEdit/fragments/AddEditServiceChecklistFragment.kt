/*
 * Shows the service checklist held in a view model shared with the host activity, and lets the
 * user add items from templates, edit a row in a dialog or delete one. onActivityCreated builds
 * the list adapter, wires the template button and subscribes to the view model's live data, all
 * tied to the view lifecycle. Checklist emissions switch between the list and an empty message,
 * and template emissions decide whether the add button appears and what its chooser offers. Three
 * trigger streams each ask the view model to reload the checklist. The save icon is hidden while
 * this view exists and shown again when it is destroyed.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit.fragments

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit.ServicesAddEditViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.checklistTemplates.ServiceChecklistRowFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.checklistTemplates.ServicesChecklistTemplatesActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setGone
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setVisible
import android.gpswox.com.gpswoxclientv3.utils.adapters.ServiceCheckiListAdapter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_add_edit_service_checklist.view.*
import org.jetbrains.anko.selector
import org.jetbrains.anko.support.v4.startActivity

class AddEditServiceChecklistFragment : Fragment(R.layout.fragment_add_edit_service_checklist) {

    private lateinit var adapter : ServiceCheckiListAdapter
    /**
     * Scoped to the activity, so the row dialog and other screens of that activity share this same
     * instance; the first read throws if the fragment is not attached.
     */
    private val sharedViewModel: ServicesAddEditViewModel by lazy {
        ViewModelProviders.of(activity!!).get(ServicesAddEditViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The add button starts hidden and is shown only once a non-empty template list arrives in
        // the templates observer.
        requireView().fabAdd.hide()
        sharedViewModel.hideSaveIcon()
    }

    override fun onDestroyView() {
        sharedViewModel.showSaveIcon()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Runs one second after every resume, so the template list is fetched again when returning
        // from the templates activity.
        Handler().postDelayed({
            sharedViewModel.fetchTemplatesList()
        }, 1000)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // init must run before setObservers, because the checklist observer calls submitList on
        // the lateinit adapter.
        init()
        setListeners()
        setObservers()
    }

    private fun setListeners(){
        requireView().fabTemplate.setOnClickListener {
            startActivity<ServicesChecklistTemplatesActivity>()
        }
    }
    private fun init() {
        adapter = ServiceCheckiListAdapter(
            onItemClick = { data ->
                fragmentManager?.let {
                    // Opens the row editor as a dialog tagged "row" and passes the shared view
                    // model so that edits land in the same state; nothing opens when
                    // fragmentManager is null.
                    ServiceChecklistRowFragment.newInstance(sharedViewModel, data).show(it, "row")
                }

            },
            onDeleteClick = {sharedViewModel.deleteServiceChecklistItem(it)}
        )
        requireView().rvChecklist.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().rvChecklist.adapter = adapter
    }
    private fun setObservers() {
        sharedViewModel.observeServiceChecklist().observe(viewLifecycleOwner, { items ->
            requireView().pbLoader.setGone()
            if (items != null) {
                // A null response, null data and empty data all fall through to the empty-state
                // message.
                if (!items.data.isNullOrEmpty()) {
                    requireView().tvNoData.setGone()
                    requireView().rvChecklist.setVisible()
                    // clear first so the adapter redraws the whole list
                    adapter.submitList(emptyList())
                    // Sorted by name in descending order, so Brakes, Oil and Tyres are shown as
                    // Tyres, Oil, Brakes.
                    adapter.submitList(items.data?.sortedByDescending { it.name })
                } else {
                    requireView().tvNoData.setVisible()
                    requireView().rvChecklist.setGone()
                }
            } else {
                requireView().tvNoData.setVisible()
                requireView().rvChecklist.setGone()
            }
        })
        sharedViewModel.observeTemplatesList().observe(viewLifecycleOwner,{response->
                if (response.templateData.isNotEmpty()){
                    requireView().fabAdd.show()
                    // The listener is replaced on every emission, so it captures the latest
                    // templateData; the chooser index maps straight into templateData because
                    // items is built from it in the same order.
                    requireView().fabAdd.setOnClickListener {
                        val items = response.templateData.map { it.name }
                        requireActivity().selector(
                            title = "Templates",
                            items = items,
                            onClick = { _, index ->
                                sharedViewModel.addSelectedTemplate(response.templateData[index])
                            }
                        )
                    }
                }
                else{
                    requireView().fabAdd.hide()
                }
        })
        // Any emission, whatever its value, triggers a reload.
        sharedViewModel.obserbeUpdateAfterNewServiceChecklistAdd().observe(viewLifecycleOwner, Observer {
            sharedViewModel.updateServiceChecklist()
        })
        sharedViewModel.dissmiser.observe(viewLifecycleOwner, Observer {
            if (it != null){
                sharedViewModel.updateServiceChecklist()
                // Resetting to null makes the change act once, because the observer then receives
                // null and ignores it, including when the view is recreated and the last value is
                // delivered again.
                sharedViewModel.dissmiser.value = null
            }
        })
        sharedViewModel.updateAllChecklist.observe(viewLifecycleOwner, Observer {
            if(it != null){
                Toast.makeText(requireActivity(),"Updating...", Toast.LENGTH_SHORT).show()
                sharedViewModel.updateServiceChecklist()
                sharedViewModel.updateAllChecklist.value = null
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This is the same one-second delayed fetch as in onResume, so on first display a fetch is
        // queued at attach and again at resume.
        Handler().postDelayed({
            sharedViewModel.fetchTemplatesList()
        }, 1000)
    }

}
