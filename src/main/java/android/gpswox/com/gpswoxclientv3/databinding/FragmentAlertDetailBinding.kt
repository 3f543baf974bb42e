/*
 * Binds the alert detail layout to an AlertDetailViewModel by hand. Setting viewmodel or calling
 * invalidateAll marks the binding dirty and requests a rebind; executeBindings then subscribes,
 * with the lifecycle owner, to the model's name, selected devices text and selected type, while a
 * text watcher writes edits of the name field back into the model's name. Each direction first
 * checks for an equal value, so a change never echoes back and forth.
 */
package android.gpswox.com.gpswoxclientv3.databinding

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertdetail.AlertDetailViewModel
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.ViewDataBinding

/**
 * Written by hand for fragment_alert_detail, as the data-binding compiler would: the name field both ways,
 * the chosen devices and type, and the type's value list and zones shown only when the type has them.
 */
class FragmentAlertDetailBinding private constructor(root: View) : ViewDataBinding(null, root, 0) {
    private val etAlertName: EditText = root.findViewById(R.id.etAlertName)
    private val tvSelectedDevices: TextView = root.findViewById(R.id.tvSelectedDevices)
    private val tvSelectedType: TextView = root.findViewById(R.id.tvSelectedType)
    private val cvTypeList: View = root.findViewById(R.id.cvTypeList)
    private val llGeofences: View = root.findViewById(R.id.llGeofences)
    /**
     * Set by the first subscription; later rebinds, even with another view model, add no more
     * observers.
     */
    private var observing = false

    var viewmodel: AlertDetailViewModel? = null
        set(value) {
            field = value
            dirty = true
            requestRebind()
        }

    private var dirty = true

    init {
        setRootTag(root)
        etAlertName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Writing only a differing value keeps the setText from the name observer from
                // being written back as a new value.
                viewmodel?.name?.let { if (it.value != s.toString()) it.value = s.toString() }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun executeBindings() {
        dirty = false
        val model = viewmodel ?: return
        // Without a lifecycle owner nothing is observed and observing stays false, so a later
        // rebind can still subscribe.
        val owner = lifecycleOwner ?: return
        if (observing) return
        observing = true
        model.name.observe(owner) { if (etAlertName.text.toString() != it) etAlertName.setText(it) }
        model.selectedDevicesText.observe(owner) { tvSelectedDevices.text = it }
        model.selectedType.observe(owner) { type ->
            tvSelectedType.text = type?.title
            // A null type hides both views: isNullOrEmpty is true for a null attribute list, and
            // null == true is false.
            cvTypeList.visibility = if (type?.attributes.isNullOrEmpty()) View.GONE else View.VISIBLE
            llGeofences.visibility = if (type?.geofence == true) View.VISIBLE else View.GONE
        }
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun hasPendingBindings(): Boolean = dirty

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    companion object {
        @JvmStatic
        fun bind(root: View): FragmentAlertDetailBinding = FragmentAlertDetailBinding(root)
    }
}
