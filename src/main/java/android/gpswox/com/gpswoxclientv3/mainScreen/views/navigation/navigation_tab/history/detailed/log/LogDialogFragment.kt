/*
 * Shows one selected history log entry as a full-screen dialog, reading it from the
 * HistoryDetailsViewModel scoped to the host activity. onCreateView inflates the layout and wires
 * the attribute list and close button, then onActivityCreated starts observing the selected log.
 * Each non-null value fills the fields and list, and a null value dismisses the dialog. onDestroy
 * clears logClicked on the shared model so the list screen can open another dialog.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.log

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed.HistoryDetailsViewModel
import android.gpswox.com.gpswoxclientv3.models.history.historyMessages.Data
import android.gpswox.com.gpswoxclientv3.utils.adapters.LogAttrAdapter
import android.gpswox.com.gpswoxclientv3.utils.helpers.LocationHelper
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.fragment_log_dialog.view.*

class LogDialogFragment : DialogFragment() {

    companion object {
        fun newInstance() = LogDialogFragment()
    }

    private lateinit var rootView: View
    private val rvAdapter = LogAttrAdapter()
    // Scoped to the activity, so this is the same instance LogFragment writes selectedLog into;
    // the first access needs an attached activity or activity!! throws.
    private val sharedViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HistoryDetailsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimations

        rootView = inflater.inflate(R.layout.fragment_log_dialog, container, false)
        setupRc()
        setNavigation()
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setObservers()
    }

    override fun onStart() {
        super.onStart()
        // The window is sized here rather than in onCreateView because the dialog's window is laid
        // out after creation; MATCH_PARENT both ways makes it fill the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroy() {
        super.onDestroy()
        // LogFragment sets this flag before showing the dialog and ignores taps while it is true,
        // so it must be reset here or no further dialog would open.
        sharedViewModel.logClicked = false
    }

    private fun setNavigation() {
        rootView.fabClose.setOnClickListener { dismiss() }
    }

    private fun setupRc() {
        rootView.rvLogAttr.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rootView.rvLogAttr.adapter = rvAdapter
    }

    private fun setObservers() {
        sharedViewModel.observeSelectedLog().observe(viewLifecycleOwner, Observer {
            if (it != null) {
                prepareView(it)
                // Fires on every emission, so the time is toasted again whenever the selected log
                // changes while the dialog is open.
                Toast.makeText(requireActivity(), it.time, Toast.LENGTH_SHORT).show()
            } else dismiss()
        })
    }

    private fun prepareView(log: Data) {
        rootView.tvLogTime.text = log.time
        rootView.tvLogAddress.text = LocationHelper.getAddress(context, LatLng(log.latitude, log.longitude))
        // Opens the log position in Google Maps
        rootView.llLogAddressContainer.setOnClickListener { _ ->
            val gmmIntentUri =
                Uri.parse("geo:" + log.latitude + "," + log.longitude + "?q=" + log.latitude + "," + log.longitude + "&z=15")
            // For latitude 54.1 and longitude 25.3 the URI is geo:54.1,25.3?q=54.1,25.3&z=15,
            // placing a marker at the point at zoom level 15.
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // Pins the intent to that one package instead of letting the system pick any geo
            // handler.
            mapIntent.setPackage("com.google.android.apps.maps")
            startActivity(mapIntent)
        }
        rootView.tvLogDistance.text = log.distance.toString()
        rootView.tvLogSpeed.text = log.speed.toString()
        rootView.tvLogProtocol.text = log.protocol

        // Replaces the adapter's contents with this log's extra attributes.
        rvAdapter.submitList(log.otherArr)
    }

    override fun getTheme(): Int {
        // Supplies the style the dialog is built with, alongside the full-size layout set in
        // onStart.
        return R.style.FullScreenDialogStyle
    }
}
