/*
 * Inflates fragment_alert_list and exposes its RecyclerView; nothing is bound from a variable, so
 * executeBindings and invalidateAll do nothing and hasPendingBindings is always false.
 */
package android.gpswox.com.gpswoxclientv3.databinding

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist.AlertsListViewModel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/** Written by hand for fragment_alert_list, as the data-binding compiler would. */
class FragmentAlertListBinding private constructor(root: View) : ViewDataBinding(null, root, 0) {
    val tasksList: RecyclerView = root.findViewById(R.id.tasksList)

    /**
     * Only stored for callers; assigning it requests no rebind and no view here reads it.
     */
    var viewmodel: AlertsListViewModel? = null

    init {
        setRootTag(root)
    }

    override fun executeBindings() {}

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun hasPendingBindings(): Boolean = false

    override fun invalidateAll() {}

    companion object {
        /**
         * The only way to build the binding, as the constructor is private; attachToParent goes
         * straight to the inflater.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentAlertListBinding =
            FragmentAlertListBinding(inflater.inflate(R.layout.fragment_alert_list, parent, attachToParent))
    }
}
