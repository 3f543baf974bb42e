/*
 * Shows a full-screen dialog listing one checklist row's photos, newest id first, with a delete
 * action on each photo and a tap that opens the photo's URL in another app. The row and a shared
 * ServicesAddEditViewModel come in through newInstance. Delete requests go to the view model, and
 * the shown list changes only when the view model's deletedImage emits the removed image. After
 * that, the edited row is stored here and sent back through updateRowsList. The dialog closes
 * itself when the row has no image list.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.checklistTemplates

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.addEdit.ServicesAddEditViewModel
import android.gpswox.com.gpswoxclientv3.models.services.checklist.Row
import android.gpswox.com.gpswoxclientv3.utils.adapters.PhotoWithDeleteAdapter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class RowImagesFragment : DialogFragment() {

    private var rowData : Row? = null
    val ok = ""

    private lateinit var viewModel: ServicesAddEditViewModel
    private lateinit var adapter: PhotoWithDeleteAdapter


    companion object {
        fun newInstance(
            viewModel: ServicesAddEditViewModel,
            rowData: Row
        ): RowImagesFragment {
            val fragment = RowImagesFragment()
            // Both fields are set only by this factory, not through fragment arguments; a dialog
            // the system recreates takes the activity's view model in onActivityCreated.
            fragment.rowData = rowData
            fragment.viewModel = viewModel
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The dialog window takes the DialogAnimations style for its window animations, set before
        // the view is returned.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimations

        return inflater.inflate(R.layout.fragment_row_images, container, false)

    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogStyle
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Delete only asks the view model to remove the photo; the list is not touched here but in
        // the deletedImage observer in onActivityCreated.
        adapter = PhotoWithDeleteAdapter(delete = {
            viewModel.deletePhoto(it)
        }, openFullView = {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(it.url)

            }
            startActivity(intent)

        })
        requireView().findViewById<RecyclerView>(R.id.rvPhotos).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvPhotos).adapter = adapter
        // Newest id first, e.g. ids 3, 7, 5 show as 7, 5, 3; a missing row or a missing image list
        // closes the dialog at once instead.
        rowData?.image?.let {
            adapter.submitList(it.sortedByDescending { it.id }) }
            ?: dismissAllowingStateLoss()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A dialog the system recreates has no view model from newInstance: it takes the
        // activity's, which newInstance is handed.
        if (!::viewModel.isInitialized) viewModel = ViewModelProviders.of(requireActivity()).get(ServicesAddEditViewModel::class.java)
        // Bound to the view's lifecycle, so the observer is removed together with the view.
        viewModel.deletedImage.observe(viewLifecycleOwner) { image ->
            image?.let {
                rowData?.let { rowData ->
                    rowData.image?.let { images ->
                        val mutableImagesList = images.toMutableList()
                        // Removes the first image with the deleted image's id; an id not in the
                        // row leaves the list unchanged, but it is still resubmitted and the row
                        // is still sent on.
                        mutableImagesList.firstOrNull {
                            it.id == image.id

                        }?.let { mutableImagesList.remove(it) }
                        adapter.submitList(mutableImagesList.sortedByDescending { it.id })
                        this.rowData = rowData.copy(image = mutableImagesList)
                        // Clearing the value stops a later observer from removing the same image
                        // again; the null this delivers is skipped by image?.let.
                        viewModel.deletedImage.value = null
                        viewModel.updateRowsList(this.rowData?.copy(image = mutableImagesList))
                    }
                }
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.fabClose).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

     override fun onStart() {
        super.onStart()
        // Widens the dialog window to fill the screen once it is being shown.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
