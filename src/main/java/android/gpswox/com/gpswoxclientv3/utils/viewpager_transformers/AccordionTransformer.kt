package android.gpswox.com.gpswoxclientv3.utils.viewpager_transformers

import android.view.View
import androidx.viewpager.widget.ViewPager

/** Pages fold in and out from their edges as they scroll, like an accordion's bellows. */
class AccordionTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        page.pivotX = if (position < 0) 0f else page.width.toFloat()
        page.scaleX = 1f - minOf(Math.abs(position), 1f)
    }
}
