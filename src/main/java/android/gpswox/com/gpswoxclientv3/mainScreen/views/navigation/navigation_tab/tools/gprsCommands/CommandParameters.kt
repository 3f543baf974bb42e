package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.gprsCommands

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands.CommandAttribute
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

/** One parameter of the command to send: the attribute's name and its value. */
data class ParameterToSend(val parameter: String, val value: Any)

/** Keeps the typed text as the attribute's parameter, tagged on the field's root view where sendCommand reads it. */
open class CommandStringChange(private val view: View, private val attribute: CommandAttribute) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        view.setTag(R.id.VIEW_TAG, ParameterToSend(attribute.name, s.toString()))
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

/** The same for a multi-line text parameter. */
class CommandTextChange(view: View, attribute: CommandAttribute) : CommandStringChange(view, attribute)

fun EditText.onTextChange(watcher: TextWatcher) = addTextChangedListener(watcher)
