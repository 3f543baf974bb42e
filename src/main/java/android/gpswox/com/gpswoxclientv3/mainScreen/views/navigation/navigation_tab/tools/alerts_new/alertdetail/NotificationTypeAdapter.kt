/*
 * Shows alert notification types as rows, each with a check box and an optional text field, and
 * reports the user's edits through the Interaction callback. submitList hands each new list to an
 * AsyncListDiffer. The differ compares it with the current list using DIFF_CALLBACK and tells the
 * adapter which rows changed. getItemCount and onBindViewHolder both read the differ's
 * currentList, so the adapter keeps no list of its own. Each bound row forwards check box clicks
 * and text edits tagged with the item's id.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.alerts.alerts_new.Notification
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

class NotificationTypeAdapter(
    private val interaction: Interaction? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows are matched by id. A matched row whose title and active flag are unchanged is not
     * rebound, so a change in input or description alone leaves the shown row as it was.
     */
    val DIFF_CALLBACK: DiffUtil.ItemCallback<Notification> = object : DiffUtil.ItemCallback<Notification>() {

        override fun areItemsTheSame(oldItem: Notification, newItem: Notification): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Notification, newItem: Notification): Boolean {
            return oldItem.title == newItem.title && oldItem.active == newItem.active
        }

    }

    /**
     * Diffs each submitted list off the main thread and posts the resulting insert, remove, move
     * and change calls to this adapter.
     */
    private val differ = AsyncListDiffer<Notification>(
        this,
        DIFF_CALLBACK
    )


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return BlogPostViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.alert_item_notification, parent, false),
            interaction
        )

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is BlogPostViewHolder ->{
                holder.bind(differ.currentList[position])
            }
        }

    }

    override fun getItemCount(): Int {
        Log.i("safasf",""+differ.currentList.size)
        return differ.currentList.size
    }

    fun submitList(list: List<Notification>) {
        Log.i("fdsfdsfsf","submitList")
        differ.submitList(list)

    }

    class BlogPostViewHolder
    constructor(
        itemView: View,
        private val interaction: Interaction?
    ) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: Notification) = with(itemView){
            this.findViewById<CheckBox>(R.id.cbActive).isChecked = item.active
            this.findViewById<CheckBox>(R.id.cbActive).text = item.title

            // The listener is set anew on every bind and replaces the one from the item the reused
            // row showed before, so the reported id belongs to the current item. The new checked
            // state is read from the box after the click.
            this.findViewById<CheckBox>(R.id.cbActive).setOnClickListener {
                if((it as CheckBox).isChecked){
                    interaction?.onCheckBoxClicked(item.id,true)
                }
                else{
                    interaction?.onCheckBoxClicked(item.id,false)
                }
            }

            // The text field is filled and watched only for active notifications that carry an
            // input. The hint shows the description. A reused row first drops the watcher of the
            // notification it showed before.
            (this.findViewById<EditText>(R.id.etValue).tag as? TextWatcher)?.let {
                this.findViewById<EditText>(R.id.etValue).removeTextChangedListener(it)
            }
            if(item.active && item.input != null) {
                this.findViewById<EditText>(R.id.etValue).visibility = View.VISIBLE
                this.findViewById<EditText>(R.id.etValue).hint = item.description
                this.findViewById<EditText>(R.id.etValue).setText(item.input)
                this.findViewById<EditText>(R.id.etValue).addTextChangedListener(object: TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        if (s != null) {
                            // Fires on every change with the whole current text. The watcher is
                            // added after setText, so filling the field does not report the
                            // initial input.
                            interaction?.onInputChanged(item.id,s)
                        }
                    }

                    override fun afterTextChanged(s: Editable?) {

                    }
                }.also { this.findViewById<EditText>(R.id.etValue).tag = it })
                Log.i("fdsfdsfsf","YRA ACTIVE: ${item.title} ${item.input}")
            } else {
                // A hidden field keeps its old text but has no watcher attached.
                this.findViewById<EditText>(R.id.etValue).visibility = View.GONE
                Log.i("fdsfdsfsf","NERA ACTIVE: ${item.title} ${item.input}")
            }
        }

    }

    /**
     * Both methods are called with the Notification's id, not its row position.
     */
    interface Interaction {

        fun onCheckBoxClicked(position: Int,newStatus: Boolean)
        fun onInputChanged(id: Int,text: CharSequence)

    }

}
