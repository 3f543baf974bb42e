/*
 * Drives the real launch flow under Robolectric: it starts StandInServer, builds the launcher
 * activity, types the seed credentials and clicks sign in, then builds whatever activity the login
 * started and dumps it as an image and a text tree. The server is stopped in finally, so a failure
 * does not leave the port held.
 */
package android.gpswox.com.gpswoxclientv3

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer
import java.io.File
import java.io.FileOutputStream

/**
 * "Start the app" (not part of `mvn test`; run it with `mvn -q test -Dtest=AppStart`): starts the stand-in
 * server on the port R.string.ip names, launches the launcher activity, signs in as the seed user, writes
 * target/app-start.png of the screen it reaches and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Takes the text after the first colon as the port, so a value such as "host:8080" gives
        // 8080.
        val port = app.getString(R.string.ip).substringAfter(':').toInt()
        val server = StandInServer(port).start()
        try {
            // The class comes from the manifest's launcher intent rather than being named here, so
            // the run follows whatever activity is declared there.
            val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no MAIN/LAUNCHER activity in the manifest")
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(launch.component!!.className) as Class<out Activity>
            // setup() takes the activity through create, start and resume, so its views exist.
            val login = Robolectric.buildActivity(cls, launch).setup().get()
            login.findViewById<EditText>(R.id.etUsername).setText(TestServer.EMAIL)
            login.findViewById<EditText>(R.id.etPassword).setText(TestServer.PASSWORD)
            login.findViewById<View>(R.id.btnSignIn).performClick()
            // Polls the main looper for up to ten seconds until the login starts another activity;
            // nextStartedActivity removes the intent it returns.
            val started = waitFor(10_000) { shadowOf(login).nextStartedActivity }
            @Suppress("UNCHECKED_CAST")
            val next = Class.forName(started.component!!.className) as Class<out Activity>
            // Building from the started intent keeps its extras, as a real launch would.
            val screen = Robolectric.buildActivity(next, started).setup().get()
            // About a second of looper idling with pauses lets network callbacks and layout settle
            // before the capture.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            show(screen)
        } finally {
            server.stop()
        }
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        // The decor view must already be laid out; a zero width or height would make createBitmap
        // throw.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target/app-start.png")
        // PNG is lossless, so the quality argument has no effect.
        FileOutputStream(png).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${activity.javaClass.name} (${root.width}x${root.height}) -> ${png.absolutePath}")
        printTexts(root, 0)
    }

    private fun printTexts(v: View, depth: Int) {
        // isShown is false when this view or any ancestor is hidden, so hidden subtrees are
        // skipped whole.
        if (!v.isShown) return
        if (v is TextView && v.text.isNotEmpty()) {
            // Coordinates are on screen, not relative to the parent.
            val r = Rect().also { v.getGlobalVisibleRect(it) }
            println("${"  ".repeat(depth)}${v.javaClass.simpleName} [${r.left},${r.top}]: ${v.text}")
        }
        // Each level down adds two spaces of indent to the printed line.
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i), depth + 1)
    }
}
