package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.databinding.ItemAlertBinding
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist.AlertsListViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist.model.cache.AlertCacheEntity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter for cached alerts. Active toggles go straight to the view model; deletes go through the
 * callback.
 */
class AlertsAdapterNew(
    private val viewModel: AlertsListViewModel,
    private val onDeleteAlertItem: (alert: AlertCacheEntity) -> Unit,
    ) :
    ListAdapter<AlertCacheEntity, AlertsAdapterNew.ViewHolder>(
        TaskDiffCallback()
    ) {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(
            viewModel, getItem(position),
            onDeleteAlertItem
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder.from(parent)

    /**
     * The private constructor makes from() the only way to create a holder.
     */
    class ViewHolder private constructor(val binding: ItemAlertBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(
            viewModel: AlertsListViewModel,
            alert: AlertCacheEntity,
            onDeleteAlertItem: (alert: AlertCacheEntity) -> Unit,
        ) {
            binding.viewmodel = viewModel
            //Bind the alert to the layout in order to display the data.
            binding.alert = alert

            // Values other than 0 and 1 leave the button as it was.
            when (alert.active) {
                0 -> binding.rbActive.isChecked = false
                1 -> binding.rbActive.isChecked = true
            }

            binding.rbActive.setOnClickListener {
                // A copy with the flipped flag goes to the view model, so the listed entity keeps
                // the state the row shows and the server's list redraws it. Values other than 0
                // and 1 are passed on unchanged.
                viewModel.changeAlertStatus(when (alert.active) {
                    0 -> alert.copy(active = 1)
                    1 -> alert.copy(active = 0)
                    else -> alert
                })
            }

             binding.fabDelete.setOnClickListener {
                 onDeleteAlertItem(alert)
             }

            binding.fabEdit.setOnClickListener {
               //TODO: Edit alert
            }
            //This tells databinding to execute immediately
            binding.executePendingBindings()
        }

        companion object {
            fun from(parent: ViewGroup): ViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                // attachToParent is false because RecyclerView attaches rows itself.
                val binding = ItemAlertBinding.inflate(layoutInflater, parent, false)
                return ViewHolder(binding)
            }
        }
    }
}
