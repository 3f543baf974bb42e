/*
 * Shows one service checklist's rows in a full-screen dialog, where the user can mark rows, take
 * photos for them, open their images and sign the checklist. The Data handed to newInstance is
 * published through a private MutableLiveData. Its observer sorts the rows into the adapter and
 * decides whether the signature area shows. Results from the shared ServicesAddEditViewModel (an
 * uploaded row, a row updated after delete, close-after-sign) are merged back into that data or
 * dismiss the dialog. onViewCreated builds the adapter before onActivityCreated registers
 * observers, so the observer never meets an uninitialized adapter.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.checklistTemplates

import android.annotation.SuppressLint
import android.app.Activity
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit.ServicesAddEditViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setGone
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setVisible
import android.gpswox.com.gpswoxclientv3.models.services.checklist.Data
import android.gpswox.com.gpswoxclientv3.models.services.checklist.Row
import android.gpswox.com.gpswoxclientv3.utils.adapters.ServiceChecklistRowsAdapter
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import java.io.ByteArrayOutputStream

class ServiceChecklistRowFragment : DialogFragment() {
    lateinit var viewModel: ServicesAddEditViewModel
    /**
     * The Data from newInstance, never reassigned here; the delete merge and updateAfterSelect
     * start from this original rather than from the live value.
     */
    private var checklistRowData: Data? = null
    /**
     * Working copy of the checklist; every assignment re-runs the observer in setObservers, which
     * re-sorts the rows and re-checks the signature area.
     */
    private val checklistRowDataAsLiveData = MutableLiveData<Data>()
    /**
     * Set in initAndSubmit; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ServiceChecklistRowsAdapter

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The safe calls skip this when the fragment has no dialog window.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimations
        return inflater.inflate(R.layout.fragment_service_checklist_row, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAndSubmit()
        // Only a non-empty row list is published; null Data or empty rows leave the live data
        // unset, so the observer never fires and only tvNoData appears.
        if (checklistRowData != null) {
            if (checklistRowData!!.rows.isNotEmpty()) {
                checklistRowDataAsLiveData.value = checklistRowData
            } else
                requireView().findViewById<TextView>(R.id.tvNoData).setVisible()
        } else
            requireView().findViewById<TextView>(R.id.tvNoData).setVisible()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A dialog the system recreates has no view model from newInstance: it takes the
        // activity's, which newInstance is handed.
        if (!::viewModel.isInitialized) viewModel = ViewModelProviders.of(requireActivity()).get(ServicesAddEditViewModel::class.java)
        setObservers()
    }

    private fun setObservers() {
        // Rows are sorted by activity in descending order; sortedWith is stable, so rows with
        // equal activity keep their list order, and a re-appended row stays after its equals.
        checklistRowDataAsLiveData.observe(this) {
            checkForSignature(it.signature, it)
            adapter.submitList(it.rows.toMutableList()
                .sortedWith(compareBy<Row> { row -> row.activity }.reversed()))
        }
        viewModel.uploadedRow.observe(this) { uploadedRow ->
            if (uploadedRow != null) {
                // Does nothing until the live data holds a checklist.
                checklistRowDataAsLiveData.value?.let { data ->
                    val rows = mutableListOf<Row>()
                    rows.addAll(data.rows)
                    // Walks the original list while removing from the copy, which avoids modifying
                    // the list being iterated; every row with the uploaded id is dropped. Example:
                    // ids [1,2,3] with upload id 2 become [1,3,2'] before sorting.
                    data.rows.forEach { row ->
                        if (uploadedRow.id == row.id) {
                            rows.remove(row)
                        }

                    }
                    viewModel.updateAllChecklist.value = 1
                    checklistRowDataAsLiveData.value = data.copy(rows = (rows + uploadedRow).toMutableList())
                    // Cleared so the same upload is not merged again when an observer attaches
                    // later; the null check above ignores this reset.
                    viewModel.uploadedRow.value = null
                }
            }
        }
        viewModel.closeAfterSigne.observe(this){
            if (it == true){
                // Cleared before dismissing, because LiveData hands its latest value to new
                // observers and a later dialog would otherwise close at once.
                viewModel.closeAfterSigne.value = null
                this.dismissAllowingStateLoss()
            }
        }

        viewModel.updatedRowAfeterDelete.observe(this) {
            it?.let { updatedRow ->
                viewModel.updatedRowAfeterDelete.value = null
                // Merges into the Data from newInstance, so changes made only in the live data are
                // not carried here.
                checklistRowData?.rows?.let { rows ->
                    val rowsMut = rows.toMutableList()
                    val oldRow = rowsMut.firstOrNull { row -> row.id == updatedRow.id }
                    oldRow?.let { row -> rowsMut.remove(row) }
                    rowsMut.add(updatedRow)
                    adapter.submitList(rowsMut.sortedWith(compareBy<Row> { row -> row.activity }.reversed()))

                    viewModel.dissmiser.value = 1
                    this.dismissAllowingStateLoss()
                }
            }
            // Runs whenever this observer is notified, with or without a row.
            viewModel.fetchTemplatesList()

        }
    }

    /**
     * With no signature, the signature area shows exactly when every row is completed, whatever
     * the order. Example: [true,false,true] hides it at index 1 and returns; [true,true] shows it
     * at the last index. With empty rows the loop does not run and the visibility is unchanged.
     * Any non-null signature shows the area with its toString in the field.
     */
    private fun checkForSignature(signature: Any?, data: Data) {
        if (signature == null) {
            data.rows.forEachIndexed { index, row ->
                if (index == (data.rows.size - 1) && row.completed) {
                    requireView().findViewById<ConstraintLayout>(R.id.signatureContainer)
                        .setVisible()
                } else if (!row.completed) {
                    requireView().findViewById<ConstraintLayout>(R.id.signatureContainer)
                        .setGone()
                    return
                }
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.signatureContainer).setVisible()
            requireView().findViewById<TextInputEditText>(R.id.etSignature)
                .setText(data.signature.toString())
        }
    }

    private fun initAndSubmit() {
        requireView().findViewById<FloatingActionButton>(R.id.fabClose).setOnClickListener {
            this.dismissAllowingStateLoss()
        }
        // In order, the lambdas send a row's completed status and move it locally, take a camera
        // photo for a row, report an error message, and open a row's images.
        adapter = ServiceChecklistRowsAdapter({ row ->
            viewModel.sendRowCompletedStatus(row)
            updateAfterSelect(row)
        }, { row ->
            ImagePicker.with(this)
                .crop(1f, 1f)                 //Crop square image

                .compress(1024)                   //Final image size will be less than 1 MB
                .maxResultSize(
                    1080,
                    1080
                )    //Final image resolution will be less than 1080 x 1080
                .cameraOnly() //User can only capture image using Camera
                .start { resultCode, data ->

                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            // The picked image's URI, null if the result carries no intent.
                            val fileUri = data?.data
                            val bitmap = MediaStore.Images.Media.getBitmap(
                                context?.contentResolver,
                                fileUri
                            )
                            // The bitmap goes as PNG Base64 inside a data URI; Base64.DEFAULT
                            // inserts line breaks in the text.
                            val encodedImage = encodeTobase64(bitmap)
                            viewModel.uploadImage(row, "data:image/png;base64,$encodedImage")
                            Toast.makeText(requireActivity(), "Uploading...", Toast.LENGTH_SHORT)
                                .show()
                        }
                        // The picker's error text comes from the same result intent.
                        ImagePicker.RESULT_ERROR -> {
                            val error = ImagePicker.getError(data)
                            Toast.makeText(
                                requireActivity(),
                                error,
                                Toast.LENGTH_SHORT
                            ).show()

                        }
                        else -> {
                            // Any other result code, such as a cancel, lands here.
                            Toast.makeText(requireActivity(), "Task Cancelled", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
        }, { it ->
            viewModel.setGlobalError(it)
        }, {
            // Nothing opens if the fragment is no longer attached to a manager.
            this.fragmentManager?.let { manager ->
                RowImagesFragment.newInstance(viewModel,it)
                    .show(manager, "rowImage")
            }

        })

        requireView().findViewById<Button>(R.id.btnSign).setOnClickListener {
            sign()
        }
        requireView().findViewById<RecyclerView>(R.id.rvChecklistRows).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvChecklistRows).adapter = adapter
    }

    /**
     * Does nothing when no checklist was published. A blank or whitespace-only signature raises a
     * global error; otherwise the request is sent and the dialog closes without waiting for the
     * reply.
     */
    private fun sign() {
        checklistRowDataAsLiveData.value?.let { data ->
            val signature = requireView().findViewById<TextInputEditText>(R.id.etSignature).text.toString()
            if (signature.isNotBlank()) {
                viewModel.signeChecklistRow(data.id, signature)
                Toast.makeText(requireActivity(), "Uploading...", Toast.LENGTH_SHORT)
                    .show()
                viewModel.dissmiser.value = 1
                this.dismissAllowingStateLoss()
            }else{
                viewModel.setGlobalError("Signe is incorect!")
            }
        }
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect on the output.
     */
    fun encodeTobase64(image: Bitmap): String {
        val baos = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.PNG, 100, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Looks up the row by id in the live list and moves that list's own instance to the end, not
     * checkedRow; the other fields come from the Data of newInstance. Rows exist in the live data
     * only when that Data is non-null, so the copy is not null when a row is found.
     */
    private fun updateAfterSelect(checkedRow: Row) {
        val row = checklistRowDataAsLiveData.value?.rows?.firstOrNull { it.id == checkedRow.id }
        if (row != null) {
            // Removes from the list already held by the current value, before the new value is
            // built.
            checklistRowDataAsLiveData.value?.rows?.remove(row)

            // Re-append the selected row at the end of the list
            val updatedData = checklistRowDataAsLiveData.value?.rows?.plus(row)
                ?.toMutableList()?.let { newRows ->
                    checklistRowData?.copy(rows = newRows)
                }
            // Triggers the observer, which sorts the rows again.
            checklistRowDataAsLiveData.value = updatedData

            // Applies the same all-rows-completed rule as checkForSignature to the new list,
            // without looking at the signature, and runs after the observer.
            updatedData?.rows?.forEachIndexed { index, row ->
                if (index == (updatedData.rows.size - 1) && row.completed) {
                    requireView().findViewById<ConstraintLayout>(R.id.signatureContainer)
                        .setVisible()
                } else if (!row.completed) {
                    requireView().findViewById<ConstraintLayout>(R.id.signatureContainer)
                        .setGone()
                    return
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window is created and attached by then.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun getTheme(): Int {
        // Gives the dialog its full-screen style.
        return R.style.FullScreenDialogStyle
    }

    companion object {
        /**
         * Data defaults to null, which leads onViewCreated to show tvNoData.
         */
        fun newInstance(
            viewModel: ServicesAddEditViewModel,
            checklistRowData: Data? = null
        ) =
            ServiceChecklistRowFragment().apply {
                // Both values are kept in fields, not in arguments. A dialog the system recreates
                // has neither; it takes the activity's view model in onActivityCreated.
                this.checklistRowData = checklistRowData
                this.viewModel = viewModel
            }
    }
}
