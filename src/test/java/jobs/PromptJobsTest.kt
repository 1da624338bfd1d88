package jobs

import android.content.Intent
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * App prompts (job 42), in a class of their own: the app keeps the config.json settings it read
 * first for the rest of its process, as surefire's one JVM per test class does.
 */
@RunWith(RobolectricTestRunner::class)
class PromptJobsTest {
    /** Job 42: a later launch, once config.json names a newer version, offers the upgrade. */
    @Test
    fun newerVersionIsOffered() {
        val server = AppRun.startServer()
        AppRun.pointAt(server)
        synchronized(server.store) { server.store.config.addProperty("appLatestVersion", "99.0.0") }
        val manager = flipboard.service.FlipboardManager.instance
        manager.sharedPreferences2.edit().putInt("app_launch_count", 5).commit()
        manager.onFirstLaunchDone()
        // The start fetched config.json before the test pointed the app at the server; a later start fetches it from there.
        flipboard.service.getSetting()
        manager.getRemoteFile("config.json").refresh()
        assertTrue("config.json arrived", AppRun.waitFor { flipboard.service.getSetting().appLatestVersion == "99.0.0" })
        val launch = AppRun.launch(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))
        val home = AppRun.launch(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity)
        assertTrue("launch ${manager.launchCount}", AppRun.waitFor(3) { home.supportFragmentManager.findFragmentByTag("upgrade") != null })
        server.stop()
    }
}
