/*
 * Binds one alert row: assigning alert marks the binding dirty and requests a rebind, and
 * executeBindings then copies the alert's name and updatedAt into the two text views. The radio
 * button and the two buttons are public for callers to wire; viewmodel is only stored and triggers
 * nothing.
 */
package android.gpswox.com.gpswoxclientv3.databinding

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist.AlertsListViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist.model.cache.AlertCacheEntity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** Written by hand for item_alert, as the data-binding compiler would: an alert's name and date. */
class ItemAlertBinding private constructor(root: View) : ViewDataBinding(null, root, 0) {
    val rbActive: RadioButton = root.findViewById(R.id.rbActive)
    val fabDelete: FloatingActionButton = root.findViewById(R.id.fabDelete)
    val fabEdit: FloatingActionButton = root.findViewById(R.id.fabEdit)
    private val tvAlertName: TextView = root.findViewById(R.id.tvAlertName)
    private val tvAlertDate: TextView = root.findViewById(R.id.tvAlertDate)

    var viewmodel: AlertsListViewModel? = null
    var alert: AlertCacheEntity? = null
        set(value) {
            field = value
            dirty = true
            requestRebind()
        }

    /**
     * Starts true, so a new row reports pending bindings even before an alert is assigned.
     */
    private var dirty = true

    init {
        setRootTag(root)
    }

    override fun executeBindings() {
        dirty = false
        // A null alert sets both texts to null, which a TextView shows as empty, so a reused row
        // keeps no old values.
        tvAlertName.text = alert?.name
        tvAlertDate.text = alert?.updatedAt
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun hasPendingBindings(): Boolean = dirty

    override fun invalidateAll() {
        // Marks dirty before requesting, so hasPendingBindings is true until executeBindings
        // clears it.
        dirty = true
        requestRebind()
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemAlertBinding =
            ItemAlertBinding(inflater.inflate(R.layout.item_alert, parent, attachToParent))
    }
}
