package android.gpswox.com.gpswoxclientv3.utils.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat

object IconHelper {

    /** The drawable painted into a bitmap of its own size, turned by [rotation] degrees about its centre. */
    fun getBitmapFromVectorDrawable(context: Context, drawableId: Int, rotation: Float): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableId)!!
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.rotate(rotation, bitmap.width / 2f, bitmap.height / 2f)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
