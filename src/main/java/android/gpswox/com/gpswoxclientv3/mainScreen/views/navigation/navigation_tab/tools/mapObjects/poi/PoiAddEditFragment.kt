/*
 * Bottom-sheet form that creates or edits a POI by writing every change straight into the shared
 * view model's savingObject, not into local state. For an edit, the selected-item observer makes
 * savingObject the emitted object and fills the fields. Name and description follow typing, while
 * icon and location come back from two picker activities through onActivityResult. Save checks
 * required fields and either reports the first missing one or calls savePoi. The sheet closes on
 * the dissmissNeeded flag, and onDismiss resets the shared state so the next sheet starts blank.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi.activitysForResults.PoiIconSelectActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.poi.activitysForResults.PoiLocationActivity
import android.gpswox.com.gpswoxclientv3.models.poi.icons.PoiIcon
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_poi_add_edit.view.*
import org.jetbrains.anko.support.v4.alert

class PoiAddEditFragment : BottomSheetDialogFragment() {

    /**
     * Scoped to the host activity, so this is the same instance PoiActivity uses. activity!!
     * throws if the property is first read while the fragment is detached.
     */
    internal val sharedViewModel: PoisSharedViewModel by lazy {
        ViewModelProviders.of(activity!!).get(PoisSharedViewModel::class.java)

    }

    /**
     * Assigned in onCreateView. setObservers and setListeners dereference it, which is why they
     * run from onActivityCreated.
     */
    private lateinit var rootView: View

    companion object {

        fun newInstance(): PoiAddEditFragment {
            return PoiAddEditFragment()
        }

        /**
         * The request codes tell the two picker replies apart in onActivityResult. Each KEY_ is
         * used both to send the current value and to read the reply.
         */
        const val REQUEST_ICON_CODE = 98
        const val REQUEST_LOCATION_CODE = 99
        const val KEY_ICON = "key_icon"
        const val KEY_LOCATION = "key_location"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_poi_add_edit, container, false)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setObservers()
        setListeners()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Clearing the flag matters. Otherwise the next sheet's observer would receive the stored
        // true and close the sheet at once.
        sharedViewModel.dissmissNeeded.value = false
        sharedViewModel.selectedPoi = null
        // A fresh MapIcon, so the next add does not inherit name, icon or location.
        sharedViewModel.savingObject = MapIcon()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled pickers are ignored and savingObject keeps its previous values.
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                REQUEST_ICON_CODE -> {
                    val iconJson = data?.getStringExtra(KEY_ICON)
                    if (iconJson != "") {

                        // The icon reply is JSON parsed into a PoiIcon. Both its id, checked on
                        // save, and the object itself are stored.
                        val icon = Gson().fromJson(iconJson, PoiIcon::class.java)

                        sharedViewModel.savingObject.mapIconId = icon.id
                        sharedViewModel.savingObject.mapIcon = icon

                        // The primary colour on the label marks the field as filled.
                        rootView.tvIcon.setTextColor(getSelectedColor())
                    } else {
                        Log.e("addIcon", "icon id was 0")
                        sharedViewModel.setGlobalActivityError("Error while getting icon id")
                    }
                }
                REQUEST_LOCATION_CODE -> {
                    val point = data?.getStringExtra(KEY_LOCATION)
                    if (point != null) {
                        Log.e("loc", point)
                        // The location string is handed over unparsed; setSavingObjectLatLng turns
                        // it into the object's position.
                        sharedViewModel.setSavingObjectLatLng(point)
                        rootView.tvLocation.setTextColor(getSelectedColor())
                    } else {
                        Log.e("addLocation", "location was null")
                        sharedViewModel.setGlobalActivityError("Error while getting location info")
                    }
                }
            }

        }
    }

    private fun setObservers() {
        // For an edit this emits the POI set by PoiActivity. savingObject then refers to that
        // emitted object, so later typing changes it directly.
        sharedViewModel.observeSelectedItem().observe(viewLifecycleOwner, Observer {
            if (it != null) {
                sharedViewModel.savingObject = it
                prepareView(it)
                sharedViewModel.selectedPoi = null
            }
        })

        // Lets the view model close the sheet by posting true.
        sharedViewModel.dissmissNeeded.observe(viewLifecycleOwner, Observer {
            if(it)
                closeDialog()
        })
    }

    private fun setListeners() {
        rootView.fabClose.setOnClickListener {
            closeDialog()
        }

        rootView.fabSave.setOnClickListener {
            val poi = sharedViewModel.savingObject
            // Checks run in order: name, description, location, icon. Only the first failure is
            // reported. For example, with an empty name and no icon, only the name message is
            // sent.
            when {
                poi.name.isEmpty() -> sharedViewModel.setGlobalActivityError(getString(R.string.nameMustBeSet))
                poi.description.isEmpty() -> sharedViewModel.setGlobalActivityError("Description is required!")
                poi.coordinates.isEmpty() -> sharedViewModel.setGlobalActivityError("POI Location is required!")
                poi.mapIconId.isEmpty() -> sharedViewModel.setGlobalActivityError("POI Icon is required!")
                else -> sharedViewModel.savePoi()
            }
        }

        rootView.fabDelete.setOnClickListener {
            alert("Are you sure want to delete this Point of Interest?") {
                deleteConfirmation(this@PoiAddEditFragment)
            }.show()
        }

        rootView.cvButtonPoiIcon.setOnClickListener {
            // mapIconId is a string. For example, "12" is sent as 12, and an unset icon is sent as
            // 0.
            val icon = if (sharedViewModel.savingObject.mapIconId.isNotEmpty()) { sharedViewModel.savingObject.mapIconId.toInt() } else { 0 }
            startActivityForResult(Intent(requireActivity(), PoiIconSelectActivity::class.java).apply {
                putExtra(KEY_ICON, icon)
            }, REQUEST_ICON_CODE)
        }

        rootView.cvButtonPoiLocation.setOnClickListener {
            // Sends the object's current position JSON, so an edited POI's picker gets its
            // existing location.
            val loc = sharedViewModel.savingObject.actualPositionJson
            Log.e("lat", "$loc value ")
            startActivityForResult(Intent(requireActivity(), PoiLocationActivity::class.java).apply {

                putExtra(KEY_LOCATION, loc)
            }, REQUEST_LOCATION_CODE)
        }

        rootView.etPoiName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            // Stores the whole text on each change. prepareView's setText also triggers this,
            // which writes the same value back.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null)
                    sharedViewModel.savingObject.name = s.toString()
            }
        })
        rootView.etPoiDescription.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null)
                    sharedViewModel.savingObject.description = s.toString()
            }
        })
    }

    /**
     * Both labels are coloured because an existing POI already has an icon and a location. The
     * delete button is revealed only on this edit path.
     */
    private fun prepareView(mapIcon: MapIcon) {
        rootView.etPoiName.setText(mapIcon.name)
        rootView.etPoiDescription.setText(mapIcon.description)

        rootView.tvIcon.setTextColor(getSelectedColor())
        rootView.tvLocation.setTextColor(getSelectedColor())

        rootView.fabDelete.show()
    }

    /**
     * context!! throws if this is called while the fragment is detached.
     */
    private fun getSelectedColor(): Int = ContextCompat.getColor(context!!, R.color.primary)

    /**
     * dismiss leads to onDismiss, which resets the shared view model state.
     */
    private fun closeDialog() {
        dismiss()
    }

}
