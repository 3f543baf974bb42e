// Stand-in for the ImagePicker library (com.github.dhaval2404.imagepicker), which no registry serves here,
// with only the members the app calls. A camera is a device service that cannot run here, so "taking a
// photo" gives a small placeholder picture instead: a square PNG in one colour, written to the app's cache.
// It already meets the requested crop (square), size limit and resolution, and reaches the app as a file Uri
// with RESULT_OK, as a photo from the camera would.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import java.io.File

object ImagePicker {
    const val RESULT_ERROR = 64
    private const val EXTRA_ERROR = "extra.error"
    private const val PHOTO_SIDE = 64

    fun with(fragment: Fragment) = Builder(fragment)

    /** The message of a RESULT_ERROR result. */
    fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown error"

    class Builder(private val fragment: Fragment) {
        private var maxWidth = Int.MAX_VALUE
        private var maxHeight = Int.MAX_VALUE

        fun crop(x: Float, y: Float) = this

        fun compress(maxSizeKb: Int) = this

        fun maxResultSize(width: Int, height: Int) = apply { maxWidth = width; maxHeight = height }

        fun cameraOnly() = this

        /** "Takes" the photo and hands the result to [completionHandler] on the main thread, as an activity result comes. */
        fun start(completionHandler: (resultCode: Int, data: Intent?) -> Unit) {
            val result = runCatching {
                val side = minOf(PHOTO_SIDE, maxWidth, maxHeight)
                val photo = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(0x26, 0xA6, 0x9A)) }
                val file = File(fragment.requireContext().cacheDir, "photo_${System.currentTimeMillis()}.png")
                file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
                Intent().setData(Uri.fromFile(file))
            }
            Handler(Looper.getMainLooper()).post {
                result.fold({ completionHandler(Activity.RESULT_OK, it) }, {
                    completionHandler(RESULT_ERROR, Intent().putExtra(EXTRA_ERROR, it.message))
                })
            }
        }
    }
}
