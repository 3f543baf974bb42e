package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.app.Dialog
import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar

/** What the input dialog's buttons do; the dialog stays open until the listener dismisses it. */
interface InputDialogListener {
    fun onPositiveButtonClick(dialog: Dialog, inputText: String)
    fun onNegativeButtonClick(dialog: Dialog)
}

object DialogsHelper {

    /** A dialog with one text field, filled with [defaultText]. */
    fun showInputDialog(
        context: Context,
        title: String,
        message: String,
        positiveText: String,
        negativeText: String,
        defaultText: String,
        listener: InputDialogListener
    ) {
        val input = EditText(context).apply { setText(defaultText) }
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setView(input)
            .setPositiveButton(positiveText, null)
            .setNegativeButton(negativeText, null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            listener.onPositiveButtonClick(dialog, input.text.toString())
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            listener.onNegativeButtonClick(dialog)
        }
    }

    /** A short message at the bottom of [view]; a [code] of 400 or more marks it as an error. */
    fun notifyUserInView(context: Context?, code: Int, view: View, message: String) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
        if (context != null && code >= 400) {
            snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.error))
        }
        snackbar.show()
    }
}
