/*
 * A full-screen dialog lets the user choose a daylight-saving mode: none, automatic by country, or
 * an exact date range. The choice is written into the activity-scoped view model's
 * setupSaveObject. When the observed DST data arrives, the dialog sets button titles and click
 * listeners, then preselects a mode from the saved choice or the server's userDst. Each mode
 * clears llDstDynamicContainer, builds its own sub-view there and rebinds the save button, so the
 * last mode shown decides what Save writes. Save dismisses only after a successful write, while
 * the close button dismisses without changing anything.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.main.dst

import android.annotation.SuppressLint
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.SetupSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.DSTData
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.DstCountry
import android.gpswox.com.gpswoxclientv3.models.setup.edit_setup_data.DstType
import android.gpswox.com.gpswoxclientv3.models.setup.sms_template.UserDst
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

import kotlinx.android.synthetic.main.fragment_dst_dialog.view.*

import kotlin.lazy

class DstDialog : DialogFragment() {
    private lateinit var rootView: View
    /**
     * Scoped to the activity, so fields written to setupSaveObject here stay readable by the setup
     * screen after dismissal; it needs the fragment to be attached, since activity!! throws
     * otherwise.
     */
    private val sharedViewModel: SetupSharedViewModel by lazy {
        ViewModelProviders.of(activity!!).get(SetupSharedViewModel::class.java)
    }

    companion object {
        fun newInstance(): DstDialog {
            return DstDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimations
        rootView = inflater.inflate(R.layout.fragment_dst_dialog, container, false)
        // None is the default until observed data or a saved choice selects another mode.
        rootView.rbNone.isChecked = true
        return rootView
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // The window is stretched to fill the screen when the dialog starts, alongside the
            // full-screen theme returned by getTheme.
            dialog!!.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every emission re-registers listeners and re-applies the preselection. Titles and
        // listeners come first so the sub-view built by preselection sits in a fully wired dialog.
        sharedViewModel.observeDstData().observe(viewLifecycleOwner, Observer {
            setListeners(it)
            prepareDataIfExistSelection(it)
        })
    }




    /**
     * The saved setup choice overrides the server's userDst by rewriting its type and country in
     * place. "none" returns early, so no date or country view is built. When the choice is
     * "exact" or "automatic" and no country is saved, countryId becomes 0.
     */
    private fun prepareDataIfExistSelection(dstData: DSTData) {
        sharedViewModel.setupSaveObject.dst_type?.let {
            when (sharedViewModel.setupSaveObject.dst_type) {
                "none"->{
                    rootView.rbNone.isChecked = true
                    return
                }
                "automatic" -> {
                    rootView.rbAutomatic.isChecked = true
                    dstData.userDst?.type = "automatic"
                    dstData.userDst?.countryId = sharedViewModel.setupSaveObject.dst_country_id?:0
                }
                "exact" -> {
                    rootView.rbExact.isChecked = true
                    dstData.userDst?.type = "exact"
                    dstData.userDst?.countryId = sharedViewModel.setupSaveObject.dst_country_id?:0
                }
            }
        }?: run {
            dstData.userDst?.let {
                Log.e("select","user dst exist, type "+it.type)

            }
        }
        // If userDst is null, only the radio button changes. For example, a saved "exact" with no
        // userDst checks rbExact but builds no date fields.
        setExistingDstParams(dstData)
    }

    private fun setExistingDstParams(dstData: DSTData) {
        // Types other than "exact" and "automatic", such as "none", leave the dynamic container
        // empty.
        dstData.userDst?.let { dstObj ->
            when (dstObj.type) {
                "exact" -> {
                    rootView.rbExact.isChecked = true

                    prepareExact(dstObj)
                }
                "automatic" -> {
                    rootView.rbAutomatic.isChecked = true

                    prepareAutoSelect(dstObj, dstData.dstCountries)
                }
            }
        }
    }

    private fun setListeners(dstData: DSTData) {
        // Titles come from the server's type list; ids other than none, exact and automatic are
        // ignored, and a missing id keeps the layout's text.
        setButtonsTexts(dstData.dstTypes)
        rootView.fabCloseDstDialog.setOnClickListener {
            dismiss()
        }
        rootView.rbNone.setOnClickListener { onRbSelected("rbNone", dstData) }
        rootView.rbAutomatic.setOnClickListener { onRbSelected("rbAutomatic", dstData) }
        rootView.rbExact.setOnClickListener { onRbSelected("rbExact", dstData) }
    }

    private fun setButtonsTexts(dstTypes: List<DstType>) {
        for (type in dstTypes) {
            when (type.id) {
                "none" -> rootView.rbNone.text = type.title
                "exact" -> rootView.rbExact.text = type.title
                "automatic" -> rootView.rbAutomatic.text = type.title
            }
        }
    }

    private fun onRbSelected(selected: String, dstData: DSTData) {
        // Save is hidden on each choice. None and Exact show it at once, but Automatic shows it
        // only after a country is tapped.
        rootView.fabDstSave.hide()

        when (selected) {
            "rbNone" -> {
                rootView.llDstDynamicContainer.removeAllViews()
                rootView.fabDstSave.show()
                rootView.fabDstSave.setOnClickListener {
                    // Only the type is changed; any dst_country_id and dates stored earlier stay
                    // in setupSaveObject.
                    sharedViewModel.setupSaveObject.dst_type = "none"
                    dismiss()
                }
            }
            "rbAutomatic" -> prepareAutoSelect(null, dstData.dstCountries)
            "rbExact" -> prepareExact(null)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun prepareExact(selected: UserDst?) {
        rootView.llDstDynamicContainer.removeAllViews()
        rootView.fabDstSave.show()

        val exactView = layoutInflater.inflate(R.layout.dst_exact_date, rootView.llDstDynamicContainer, false)
        // These server dates are overwritten just below by saved dates that are non-null and
        // non-empty.
        exactView.findViewById<TextInputEditText>(R.id.etDateFrom).setText(selected?.dateFrom)
        exactView.findViewById<TextInputEditText>(R.id.etDateTo).setText(selected?.dateTo)


        val dateFrom = sharedViewModel.setupSaveObject.date_from
        val dateTo = sharedViewModel.setupSaveObject.date_to

        if (dateFrom != null && dateFrom != ""){
            exactView.findViewById<TextInputEditText>(R.id.etDateFrom).setText(dateFrom)
        }
        if (dateTo != null && dateTo != ""){
            exactView.findViewById<TextInputEditText>(R.id.etDateTo).setText(dateTo)
        }

        // Both date fields must be non-empty; their contents are not checked for any format.
        // Otherwise a toast is shown and the dialog stays open.
        rootView.fabDstSave.setOnClickListener {
            if (exactView.findViewById<TextInputEditText>(R.id.etDateFrom).text!= null && exactView.findViewById<TextInputEditText>(R.id.etDateFrom).text.toString()!= ""
                    && exactView.findViewById<TextInputEditText>(R.id.etDateTo).text!= null && exactView.findViewById<TextInputEditText>(R.id.etDateTo).text.toString()!= ""){
                sharedViewModel.setupSaveObject.dst_type = "exact"
                sharedViewModel.setupSaveObject.date_from = exactView.findViewById<TextInputEditText>(R.id.etDateFrom).text.toString()
                sharedViewModel.setupSaveObject.date_to = exactView.findViewById<TextInputEditText>(R.id.etDateTo).text.toString()
                dismiss()
                return@setOnClickListener
            }
            Toast.makeText(requireActivity(),getString(R.string.error_not_all_fields_entered), Toast.LENGTH_SHORT).show()
        }
        rootView.llDstDynamicContainer.addView(exactView)
    }

    private fun prepareAutoSelect(selected: UserDst?, allCountrys: List<DstCountry>) {
        rootView.llDstDynamicContainer.removeAllViews()
        val autoView = layoutInflater.inflate(R.layout.dst_automatic, rootView.llDstDynamicContainer, false)
        val automaticGroup = autoView.findViewById<RadioGroup>(R.id.rgAutomaticGroup)

        // An empty country list produces an empty group, so Save can never appear in this mode.
        for (country in allCountrys) {
            val rb = RadioButton(context)
            // Generated ids give each dynamic button an id the RadioGroup can use to track which
            // one is checked.
            rb.id = View.generateViewId()
            rb.text = country.title
            rb.buttonTintList = ContextCompat.getColorStateList(context!!, R.color.primary)

            // A country is checked if it matches the given userDst's countryId or, failing that,
            // the saved dst_country_id.
            if (selected != null && country.id == selected.countryId) {
                rb.isChecked = true
            }else if (country.id == sharedViewModel.setupSaveObject.dst_country_id){
                rb.isChecked = true
            }


            // A preselected country does not bind Save; the user must tap a country, even the
            // already checked one, before Save appears.
            rb.setOnClickListener { onAutomaticSelected(country) }

            automaticGroup.addView(rb)
        }
        rootView.llDstDynamicContainer.addView(autoView)
    }

    private fun onAutomaticSelected(country: DstCountry) {
        rootView.fabDstSave.show()
        rootView.fabDstSave.setOnClickListener {
            // Country and type are written together; dates stored by an earlier exact choice are
            // left untouched.
            sharedViewModel.setupSaveObject.dst_country_id = country.id
            sharedViewModel.setupSaveObject.dst_type = "automatic"
            dismiss()
        }
        Toast.makeText(requireActivity(), "selected ${country.title}", Toast.LENGTH_SHORT).show()
    }

    override fun getTheme() = R.style.FullScreenDialogStyle
}
