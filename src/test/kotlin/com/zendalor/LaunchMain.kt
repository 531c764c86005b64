/*
 * Starts the app's launcher activity under Robolectric with native graphics on a fixed 411x891dp
 * xxhdpi screen, then runs the main looper's pending work. It renders the decor view into a
 * bitmap, saves it as target/screens/main.png and prints each visible, non-blank text in the view
 * tree.
 */
package com.zendalor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest):
 * starts the launcher activity of the manifest as Android's launcher would, writes
 * target/screens/main.png and prints the main screen's visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchMain {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // The intent comes from the package manager for the app's own package; the !! ends the run
        // if the manifest has no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Idling the main looper runs tasks already posted to it before the screen is drawn.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The relative path resolves against the run's working directory; mkdirs creates the
        // folder if it is missing.
        val out = File("target/screens/main.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${intent.component!!.className}; screen ${root.width}x${root.height} -> $out")
        texts(root).forEach { println("  | $it") }
    }

    /**
     * Depth-first in child order, so texts print in layout order; a view that is not shown drops
     * its whole subtree, and a null or blank text is skipped.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
