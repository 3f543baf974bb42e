/*
 * Builds a form for a template's name, type and a column of activity text rows. When editing,
 * existing rows are inflated with their ids. Rows added with the button have a null id. On save,
 * only the name is checked. The rows are then split into an id-keyed map plus a list of new texts
 * for an update, or sent as one flat list for a create. A success emission from the view model
 * shows a toast, resets the view model and closes the dialog.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.checklistTemplates

import android.content.DialogInterface
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.services.checklist.TemplateData
import android.gpswox.com.gpswoxclientv3.utils.adapters.getCorrectItemType
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

import org.jetbrains.anko.selector

/**
 * Full-screen dialog that creates a template when templateData is null and edits it otherwise.
 * Both templateData and viewModel are set only through newInstance. A dialog the system recreates
 * has neither: it takes the activity's view model, which newInstance is handed, in onViewCreated.
 */
class TemplateEditAddFragment : DialogFragment() {
    /**
     * Holds the index chosen in the type selector, or the loaded template's type. It stays -1 and
     * is sent as-is if no type is ever picked.
     */
    var selectedType = -1
    private var templateData: TemplateData? = null
    /**
     * Cleared and refilled on every save, so repeated taps on save don't stack up texts from
     * earlier attempts.
     */
    private val activitysArrayList = arrayListOf<String>()
    /**
     * Each entry pairs a row's id with its edit text, in the order rows were added. Loaded rows
     * come first, then rows added in the dialog with a null id.
     */
    private val editTextList = arrayListOf<Pair<Int?, TextInputEditText>>()
    private lateinit var viewModel: ServiceTemplatesViewModel

    override fun getTheme(): Int {
        return R.style.FullScreenDialogStyle
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_template_edit_add, container, false).also {
        // The window animation is set while the view is inflated, before the dialog is shown.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimations
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the instance passed through newInstance. Only a dialog without one, such as one
        // the system recreated, looks up the activity-scoped view model.
        if (!::viewModel.isInitialized) viewModel = ViewModelProviders.of(requireActivity()).get(ServiceTemplatesViewModel::class.java)

        // Must run after the view exists, because prepareExistingView finds its views through
        // requireView.
        templateData?.let { prepareExistingView(it) }

        setNavigation()
        setListeners()
        setObservers()
    }

    private fun setObservers() {
        // Tied to viewLifecycleOwner, so the observer goes away with the dialog's view. The same
        // toast text is shown for both create and update.
        viewModel.observeSuccess().observe(viewLifecycleOwner) { success ->
            if (success) {
                Toast.makeText(requireActivity(), "Added", Toast.LENGTH_SHORT).show()
                viewModel.resetDialog()
                dismissAllowingStateLoss()
            }
        }
    }

    private fun setListeners() {
        requireView().findViewById<CardView>(R.id.cvBtnType).setOnClickListener {
            // Shows the template_type array as a list. The tapped item's index is passed to
            // typeSelectedListener.
            requireActivity().selector(
                title = getString(R.string.type),
                items = resources.getStringArray(R.array.template_type).toMutableList(),
                onClick = typeSelectedListener()
            )
        }
    }

    private fun setNavigation() {
        requireView().findViewById<FloatingActionButton>(R.id.fabExit).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<FloatingActionButton>(R.id.fabSave).setOnClickListener {
            // fieldsIsValid returns either FIELDS_VALID or a readable message. Any message is
            // passed to setGlobalError instead of saving.
            when (val fieldVerificationResult = fieldsIsValid()) {
                FIELDS_VALID -> {
                    // Map keys are "rows[<id>]". For rows (7, "Oil") and (null, "Tyres"),
                    // this gives {"rows[7]"="Oil"} and activitys ["Tyres"].
                    val activitysMap = mutableMapOf<String, String>()
                    val activitys = arrayListOf<String>()
                    activitysArrayList.clear()
                    editTextList.forEach {
                        // Rows without an id count as new activities
                        if (it.first?.also { id -> activitysMap["rows[$id]"] = it.second.text.toString() } == null)
                            activitys.add(it.second.text.toString())
                        // Every row, with or without an id, is collected here. Only the create
                        // path sends this list.
                        activitysArrayList.add(it.second.text.toString())
                    }

                    // Blank rows are not filtered out, so they are sent as empty strings in the
                    // map or in newItems.
                    if (templateData != null) {
                        val name = requireView().findViewById<TextInputEditText>(R.id.etTemplateName).text.toString()
                        viewModel.updateTemplateData(
                            id = templateData!!.id,
                            title = name,
                            activitysMap = activitysMap,
                            newItems = activitys,
                            selectedType = selectedType
                        )
                    }
                    else {
                        val name = requireView().findViewById<TextInputEditText>(R.id.etTemplateName).text.toString()
                        viewModel.createNewTemplate(
                            title = name,
                            activitysArrayList = activitysArrayList,
                            selectedType = selectedType
                        )
                    }
                }
                else -> viewModel.setGlobalError(fieldVerificationResult)
            }
        }


        requireView().findViewById<Button>(R.id.btnAddView).setOnClickListener {
            layoutInflater.inflate(R.layout.item_input, null).also { layout ->
                requireView().findViewById<LinearLayout>(R.id.llActivitysContainer).addView(layout)
                layout.findViewById<TextInputEditText>(R.id.etActivity).also {
                    it.setText("")
                    // A null id marks the row as new, so on save it goes into the new-items list
                    // rather than the id-keyed map.
                    editTextList.add(Pair(null, it))
                }
            }
        }
    }

    /**
     * Only a blank name fails. The type and the row texts are not checked.
     */
    private fun fieldsIsValid(): String {
        return when {
            requireView().findViewById<TextInputEditText>(R.id.etTemplateName).text.isNullOrBlank() ->
                getString(R.string.nameMustBeSet)
            else -> FIELDS_VALID
        }
    }

    private fun prepareExistingView(templateData: TemplateData) {
        // Set before the label is drawn, so saving without reselecting keeps the template's stored
        // type.
        selectedType = templateData.type
        requireView().findViewById<TextInputEditText>(R.id.etTemplateName).setText(templateData.name)
        requireView().findViewById<TextView>(R.id.tvTypeValue).text = selectedType.getCorrectItemType()
        // Each stored row gets its own inflated input, and its id is kept so that an edit to the
        // row updates it instead of adding a new one.
        templateData.templateData.forEach {
            layoutInflater.inflate(R.layout.item_input, null).also { layout ->
                requireView().findViewById<LinearLayout>(R.id.llActivitysContainer).addView(layout)
                layout.findViewById<TextInputEditText>(R.id.etActivity).also { editText ->
                    editText.setText(it.activity)
                    editTextList.add(Pair(it.id, editText))
                }
            }
        }
    }

    /**
     * item is the zero-based position in the template_type array. It is stored directly as the
     * type value and converted to a label with getCorrectItemType.
     */
    private fun typeSelectedListener(): (DialogInterface, Int) -> Unit = { _, item ->
        selectedType = item
        requireView().findViewById<TextView>(R.id.tvTypeValue).text = item.getCorrectItemType()
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then. Matching the parent in both
        // directions makes the dialog fill the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    companion object {
        fun newInstance(data: TemplateData? = null, viewModel: ServiceTemplatesViewModel): TemplateEditAddFragment {
            return TemplateEditAddFragment().apply {
                templateData = data
                this.viewModel = viewModel
            }
        }

        /**
         * A sentinel string, compared by value against fieldsIsValid's result in the save handler.
         */
        const val FIELDS_VALID = "OK"
    }

}
