/*
 * Provides a bottom-sheet form for creating or editing a geofence. Every edit is written straight
 * into the geofence object held by a view model shared with the host activity. The name field, the
 * color picker and the result from the drawing screen each fill that object, and the save and
 * delete buttons hand the work to the view model. The view model sends the selected geofence back
 * through an observer, which fills the form, and raises a flag that closes the sheet. The object
 * is reset to an empty Geofence when the sheet closes or is destroyed.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.mapObjects.geofencing

import android.app.Activity
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.pes.androidmaterialcolorpickerdialog.ColorPicker

import kotlinx.android.synthetic.main.fragment_geofencing_add_edit.view.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.support.v4.intentFor
import org.jetbrains.anko.yesButton

class GeofencingAddEditFragment : BottomSheetDialogFragment() {

    companion object {
        const val DRAW_REQUEST_CODE = 69
        fun newInstance() = GeofencingAddEditFragment()
    }

    /**
     * Scoped to the activity, so the same instance and its geofenceForSave are shared with the
     * activity's other fragments. It is created lazily on first use, so that use must come after
     * the fragment is attached.
     */
    private val sharedViewModel: GeofencingSharedViewModel by lazy {
        ViewModelProviders.of(activity!!).get(GeofencingSharedViewModel::class.java)
    }

    private lateinit var rootView: View

    /**
     * Holds the form color as an ARGB int. It starts as the app's primary color and is replaced by
     * a picked color or by an existing geofence's color.
     */
    private var primaryColor: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_geofencing_add_edit, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // init runs first so the default color is set before an existing geofence or the picker
        // replaces it.
        init()
        setObservers()
        setListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared draft so the next time the form opens it starts empty rather than with
        // the last geofence's data.
        sharedViewModel.geofenceForSave = Geofence()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DRAW_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A missing extra and an empty string are both treated as failure and reported through
            // the view model, and the draft's coordinates are left unchanged.
            if (data?.getStringExtra("key_coordinates").isNullOrEmpty()) {
                Log.e("onResult", "null from intent")
                sharedViewModel.setGlobalActivityError("Something went wrong while getting coordinates data")
            } else {
                sharedViewModel.geofenceForSave.coordinates =
                    data?.getStringExtra("key_coordinates")
                Log.e(
                    "onResult",
                    data?.getStringExtra("key_coordinates")
                        ?: "null coordinates in GeofencingAddEditFragment"
                )
            }
        }
    }

    private fun init() {
        primaryColor = ContextCompat.getColor(context!!, R.color.primary)
    }

    // Formats the color as #AARRGGBB and keeps only the RGB part
    private fun saveColor() {
        // Example: 0xFF3366CC formats as "#FF3366CC", substring(3) gives "3366CC", and the result
        // stored is "#3366CC".
        sharedViewModel.geofenceForSave.polygonColor =
            "#" + String.format("#%06X", primaryColor).substring(3)
    }

    private fun setListeners() = rootView.apply {
        fabClose.setOnClickListener {
            closeDialog()
        }
        fabSave.setOnClickListener {
            // If no color was ever picked or loaded, the current primaryColor is stored so a saved
            // geofence always has a color.
            if (sharedViewModel.geofenceForSave.polygonColor.isNullOrEmpty()) {
                saveColor()
            }
            sharedViewModel.saveGeofence()
        }
        etGeofenceName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    sharedViewModel.geofenceForSave.name = s.toString()
                }
            }
        })
        cvButtonPickColor.setOnClickListener {
            val colorPicker = ColorPicker(
                activity!!,
                (primaryColor shr 16) and 0xFF,
                (primaryColor shr 8) and 0xFF,
                primaryColor and 0xFF
            )
            colorPicker.enableAutoClose()
            colorPicker.setCallback { color ->
                primaryColor = color
                tvColorView.setBackgroundColor(primaryColor)
                saveColor()
            }
            colorPicker.show()
        }

        cvButtonDrawGeofence.setOnClickListener {
            val geofenceString =
                if (sharedViewModel.geofenceForSave.coordinates != null) Gson().toJson(
                    sharedViewModel.geofenceForSave
                ) else ""
            // Qualified: inside rootView.apply the framework's own View.startActivityForResult would be picked.
            this@GeofencingAddEditFragment.startActivityForResult(
                intentFor<GeofencingDrawActivityForResult>("key_existing_geofence" to geofenceString),
                DRAW_REQUEST_CODE
            )
        }

        fabDelete.setOnClickListener {
            requireActivity().alert(
                "Are you sure want to delete this Geofence?",
                null
            ) {
                yesButton {
                    sharedViewModel.deleteGeofence()
                }
                noButton { }
            }.show()
        }
    }

    private fun closeDialog() {
        sharedViewModel.geofenceForSave = Geofence()
        dismiss()
    }

    private fun setObservers() {
        sharedViewModel.observeSelectedGeofence().observe(viewLifecycleOwner) { localCopy ->
            localCopy?.let {
                setExistingData(it)
                // Clears the selection once it is applied, so the same geofence is not loaded into
                // the form again.
                sharedViewModel.setSelectedGeofence(null)
            }
        }
        sharedViewModel.getUpdateCreateDismissNeeded().observe(viewLifecycleOwner) {
            if (it) {
                // Resets the flag before dismissing, so the next sheet that observes it does not
                // close at once.
                sharedViewModel.getUpdateCreateDismissNeeded().value = false
                dismiss()
            }
        }
    }

    private fun setExistingData(geofence: Geofence) = rootView.apply {
        etGeofenceName.setText(geofence.name)
        // The delete button appears only when an existing geofence is loaded.
        fabDelete.show()
        if (geofence.polygonColor != null) {
            geofence.polygonColor?.let {
                // An empty color string keeps the current primaryColor, and only a non-empty value
                // is parsed.
                if (it != "") primaryColor = Color.parseColor(it)
            }
            rootView.tvColorView.setBackgroundColor(primaryColor)
        }
    }
}
