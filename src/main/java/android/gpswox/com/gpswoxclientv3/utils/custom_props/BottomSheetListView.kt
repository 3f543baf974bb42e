package android.gpswox.com.gpswoxclientv3.utils.custom_props

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/** A list inside a bottom sheet: it scrolls itself while it can, instead of dragging the sheet. */
class BottomSheetListView(context: Context, attrs: AttributeSet) : ListView(context, attrs) {

    override fun onInterceptTouchEvent(ev: android.view.MotionEvent): Boolean {
        if (canScrollVertically(-1)) parent.requestDisallowInterceptTouchEvent(true)
        return super.onInterceptTouchEvent(ev)
    }
}
