/*
 * Drives a first launch end to end under Robolectric with native graphics, against a FlapServer
 * started once for the class. Robolectric only records started activities, so the test follows
 * each recorded intent by building that activity itself. It polls the topic picker until server
 * data appears, and only then prints the texts and asserts.
 */
package flipboard.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.TopicPickerActivity
import flipboard.app.FlipboardApplication
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import org.junit.AfterClass
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.FlapServer
import java.io.File
import java.io.FileOutputStream

/**
 * The program's start, as a new user starts it: the server stand-in runs, the app's base-URL
 * setting points at it, Robolectric creates the Application the manifest names and launches the
 * launcher activity; the first-launch cover it opens and, past its continue, the topic picker are
 * followed, what they show is printed and a screenshot of the picker is written to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    /**
     * One server serves all tests of the class: it starts before the first test and stops after
     * the last.
     */
    companion object {
        private lateinit var server: FlapServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = FlapServer.start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.stop()
        }
    }

    @Test
    fun launcherOpensFirstLaunchCover() {
        // This fails early if the application Robolectric built is not the app's own class.
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is FlipboardApplication)
        // commit writes synchronously, so the override is stored before the manager is read on the
        // next line.
        GlobalPrefs.getGlobalSharedPrefs().edit().putString("pref_key_flap_base_url_override", server.baseUrl).commit()
        assertNotNull(FlipboardManager.instance)

        // A fresh install: the launcher opens the first-launch cover.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // Robolectric records started activities but doesn't run them; open builds the recorded
        // one.
        val cover = open(shadowOf(launch).nextStartedActivity)
        assertTrue(cover.javaClass.simpleName, cover is FirstLaunchCoverActivity)
        // The cover's texts are gathered once, right after it is set up.
        val coverTexts = mutableListOf<String>().also { collectTexts(cover.window.decorView, it) }
        println("Start: ${launch.javaClass.simpleName} -> ${cover.javaClass.simpleName}")
        coverTexts.forEach { println("  $it") }

        // Its continue opens the topic picker, which fills itself from the server on background threads.
        cover.findViewById<View>(res.R.id.continue_button).performClick()
        val screen = open(shadowOf(cover).nextStartedActivity)
        val root = screen.window.decorView
        val texts = mutableListOf<String>()
        // Up to 50 tries, 100 ms apart, give about 5 seconds. Idling the main looper runs results
        // posted by the background loads, and the texts are rebuilt from scratch on each try. If
        // "Science" never shows, the loop just ends and the assertion below fails, listing what
        // was seen.
        for (attempt in 1..50) {
            ShadowLooper.idleMainLooper()
            texts.clear()
            collectTexts(root, texts)
            if ("Science" in texts) break
            Thread.sleep(100)
        }
        println("Continue: ${cover.javaClass.simpleName} -> ${screen.javaClass.simpleName}")
        texts.forEach { println("  $it") }
        // The screenshot is written before the assertions, so it exists even when they fail.
        writeScreenshot(root, File("target/start.png"))
        assertTrue(screen.javaClass.simpleName, screen is TopicPickerActivity)
        assertTrue("the picker shows the server's topics: $texts", "Science" in texts)
    }

    /** Creates, starts and resumes the screen [intent] names, as the system does. */
    private fun open(intent: Intent?): Activity {
        // A null intent fails here with a readable message, instead of a NullPointerException at
        // the !! below.
        assertNotNull("the next screen opens", intent)
        // The activity class comes from the intent's component, looked up by name.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup().get()
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        // An invisible or gone view hides its whole subtree, because its children are skipped too.
        if (view.visibility != View.VISIBLE) return
        // Whitespace-only texts are left out. The order is depth-first, with parents before their
        // children.
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }

    private fun writeScreenshot(root: View, file: File) {
        // A view that hasn't been laid out has zero size, and createBitmap rejects zero, so
        // 1080x1920 is used instead.
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates any missing directories. parentFile is null for a bare file name, so nothing is
        // created then.
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value has no effect. The use block closes the stream.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
