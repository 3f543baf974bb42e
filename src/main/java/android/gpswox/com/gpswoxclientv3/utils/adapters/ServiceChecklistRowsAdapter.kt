/*
 * Lists the rows of a service checklist, each with its activity text, a radio button for
 * completion, an upload button and, when the row has images, a photo button. The four constructor
 * callbacks are passed into every bind. onCheckClick gets a row after its completed flag is
 * toggled, and onUploadClick and onPhotoClick get the row whose button was tapped. errorMessage
 * gets the missing-photo text when completion is refused. Rows match by id in DIFF and redraw only
 * when their activity, completion or image count differs.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.annotation.SuppressLint
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.services.checklist.Row
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ServiceChecklistRowsAdapter(
    private val onCheckClick: (Row) -> Unit,
    private val onUploadClick: (Row) -> Unit,
    private val errorMessage: (String) -> Unit,
    private val onPhotoClick: (Row) -> Unit
) : ListAdapter<Row, ServiceChecklistRowsAdapter.ViewHolder>(DIFF) {
    companion object {
        private val DIFF =
            object : DiffUtil.ItemCallback<Row>() {
                override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean {
                    return oldItem.id == newItem.id
                }

                @SuppressLint("DiffUtilEquals")
                override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean {
                    // Only the image count is compared, so swapping one image for another keeps
                    // the size and does not rebind the row. Going from zero images to one does
                    // rebind it, which brings up the photo button.
                    return oldItem.activity == newItem.activity
                        && oldItem.completed == newItem.completed
                        && oldItem.image.size == newItem.image.size
                }
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_service_checklist_row, parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        holder.bindData(item, onCheckClick, onUploadClick, errorMessage, onPhotoClick)
    }

    inner class ViewHolder(private val binding: View) : RecyclerView.ViewHolder(binding) {
        fun bindData(
            item: Row,
            onCheckClick: (Row) -> Unit,
            onUploadClick: (Row) -> Unit,
            errorMessage: (String) -> Unit,
            onPhotoClick: (Row) -> Unit,
        ) {
            binding
                .let {
                    it.findViewById<TextView>(R.id.tvActivity).text = item.activity
                    it.findViewById<RadioButton>(R.id.rbActive).isChecked = item.completed
                    // The photo button is shown only for rows that have at least one image; a
                    // reused row's button is hidden for a row without any.
                    if(item.image != null && item.image.isNotEmpty()) {
                        binding.findViewById<FloatingActionButton>(R.id.fabPhoto)
                            .show()
                        binding.findViewById<FloatingActionButton>(R.id.fabPhoto)
                            .setOnClickListener { onPhotoClick(item) }
                    } else binding.findViewById<FloatingActionButton>(R.id.fabPhoto).hide()

                    // A row can only be marked completed once it has at least one photo
                    binding.findViewById<RadioButton>(R.id.rbActive).setOnClickListener { view ->

                        if (item.image.isNotEmpty() || item.completed) {
                            // The flag is flipped on the Row object itself before the callback, so
                            // onCheckClick receives it already toggled. For example, a row with no
                            // images and completed true passes the check, becomes false and is
                            // reported. With completed false it stays unchecked and only
                            // errorMessage is called.
                            item.completed = !item.completed
                            binding.findViewById<RadioButton>(R.id.rbActive).isChecked =
                                item.completed
                            onCheckClick(item)
                        } else {
                            // A click checks a radio button before this listener runs, so it is
                            // forced back to unchecked to undo that click.
                            binding.findViewById<RadioButton>(R.id.rbActive).isChecked = false
                            errorMessage(view.context.getString(R.string.missing_photo))
                        }
                    }
                    binding.findViewById<FloatingActionButton>(R.id.fabUpload).setOnClickListener {
                        onUploadClick(item)
                    }
                }
        }
    }
}
