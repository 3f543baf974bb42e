// Stand-in for the search dialog library (ir.mirrajabi.searchdialog), which no registry serves here: only
// the members the app calls. Something the dialog can list and find by its title.
package ir.mirrajabi.searchdialog.core

import android.app.Dialog

interface Searchable {
    fun getTitle(): String
}

/** Told which item was picked, in which dialog and at which place of the full list. */
fun interface SearchResultListener<T> {
    fun onSelected(dialog: Dialog, item: T, position: Int)
}
