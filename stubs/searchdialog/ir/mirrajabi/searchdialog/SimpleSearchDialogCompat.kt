// Stand-in for the search dialog library (ir.mirrajabi.searchdialog), which no registry serves here:
// a dialog with a search field over a list of titles; typing narrows the list, a tap picks an item.
package ir.mirrajabi.searchdialog

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatDialog
import ir.mirrajabi.searchdialog.core.SearchResultListener
import ir.mirrajabi.searchdialog.core.Searchable

class SimpleSearchDialogCompat<T : Searchable>(
    context: Context,
    title: String,
    searchHint: String,
    @Suppress("UNUSED_PARAMETER") filter: Filter?,
    private val items: ArrayList<T>,
    private val listener: SearchResultListener<T>
) : AppCompatDialog(context) {

    private val list = ListView(context)
    private var shown: List<T> = items

    init {
        setTitle(title)
        val search = EditText(context).apply { hint = searchHint }
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = showMatching(s.toString())
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        list.setOnItemClickListener { _, _, position, _ ->
            listener.onSelected(this, shown[position], items.indexOf(shown[position]))
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(list)
        })
        showMatching("")
    }

    private fun showMatching(query: String) {
        // The filter argument is ignored in this stub, so matching is always a case-insensitive
        // substring of the title; the library runs a Filter that is passed in on the typed text.
        shown = items.filter { it.getTitle().contains(query, ignoreCase = true) }
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, shown.map { it.getTitle() })
    }
}
