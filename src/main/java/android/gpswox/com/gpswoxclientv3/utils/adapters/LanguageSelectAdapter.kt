/*
 * Fills a BaseAdapter-backed list from a fixed list of languages given at construction. Each row
 * shows the flag drawable and the name, in bold for the language marked selected.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.AppLanguage
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

/** The languages to choose from, each with its flag; the chosen one is in bold. */
class LanguageSelectAdapter(private val inflater: LayoutInflater, private val languages: List<AppLanguage>) : BaseAdapter() {

    override fun getCount(): Int = languages.size

    override fun getItem(position: Int): AppLanguage = languages[position]

    /**
     * The position serves as the id, because the list never changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.item_language, parent, false)
        val language = languages[position]
        view.findViewById<ImageView>(R.id.ivFlag).setImageResource(language.flag)
        view.findViewById<TextView>(R.id.tvLanguage).apply {
            text = language.name
            // The style is set both ways on every call, because a reused convertView may still be
            // bold from another row.
            setTypeface(null, if (language.isSelected) Typeface.BOLD else Typeface.NORMAL)
        }
        return view
    }
}
