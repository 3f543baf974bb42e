/*
 * Adapts TextWatcher to one lambda that gets the current text as a String on every change,
 * skipping null text; the before and after callbacks do nothing.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.fragments

import android.text.Editable
import android.text.TextWatcher

class OnTextChangedTextWatcher(val onTextChanged: (String) -> Unit) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        s?.apply { onTextChanged.invoke(this.toString()) }
    }

}
