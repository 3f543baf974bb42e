package android.gpswox.com.gpswoxclientv3.base

import android.gpswox.com.gpswoxclientv3.R
import android.view.View
import androidx.fragment.app.Fragment

/** A fragment whose layout may hold a small progress bar, `pbSmallProgress`, shown while it waits. */
open class BaseFragment : Fragment() {

    fun showSmallProgressBar() {
        view?.findViewById<View>(R.id.pbSmallProgress)?.visibility = View.VISIBLE
    }

    fun cancelSmallProgressBar() {
        view?.findViewById<View>(R.id.pbSmallProgress)?.visibility = View.GONE
    }
}
