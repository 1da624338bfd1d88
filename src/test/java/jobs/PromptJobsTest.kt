/*
 * Checks prompts that depend on config.json values served by the per-test server. Each test edits
 * the server's config while holding the store's lock. It then waits through AppRun.refreshConfig
 * until the app holds the new value, and only after that starts home and watches for the prompt.
 */
package jobs

import android.content.Intent
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.item.PostItemPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * App prompts, in a class of their own: the app keeps the config.json settings it read
 * first for the rest of its process, as surefire's one JVM per test class does.
 */
@RunWith(RobolectricTestRunner::class)
class PromptJobsTest {
    @get:Rule val serverRule = AppRun.ServerPerTest()

    /** A later launch, once config.json names a newer version, offers the upgrade. */
    @Test
    fun newerVersionIsOffered() {
        val server = serverRule.server
        // The store is locked while it is changed, as every read of it in these tests is locked
        // too.
        synchronized(server.store) { server.store.config.addProperty("appLatestVersion", "99.0.0") }
        val manager = flipboard.service.FlipboardManager.instance
        // A stored launch count of five, together with the first launch marked done on the next
        // line, makes this start a later launch.
        manager.sharedPreferences2.edit().putInt("app_launch_count", 5).commit()
        manager.onFirstLaunchDone()
        // The launch starts only after the app reports the new version, so the prompt logic sees
        // it.
        assertTrue("config.json arrived", AppRun.refreshConfig { it.appLatestVersion == "99.0.0" })
        val launch = AppRun.launch(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))
        val home = AppRun.launch(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity)
        // The upgrade offer is a fragment tagged upgrade; the failure message shows the launch
        // count the app ended with.
        assertTrue("launch ${manager.launchCount}", AppRun.waitFor(3) { home.supportFragmentManager.findFragmentByTag("upgrade") != null })
    }
}

/** The rate prompt, in a JVM of its own for the same reason as [PromptJobsTest]. */
@RunWith(RobolectricTestRunner::class)
class RatePromptJobsTest {
    @get:Rule val serverRule = AppRun.ServerPerTest()

    /**
     * A user who launched the app three times and opened ten stories is a happy user, so
     * a later start of home shows the rate-me page (config.json sets no wait); "Rate it" opens the
     * rating page config.json names, and the answered user is not asked again.
     */
    @Test
    fun happyUserSeesRatePrompt() {
        val server = serverRule.server
        synchronized(server.store) {
            // Zero time, launch and crash thresholds leave only the launches and the opened
            // stories to decide.
            server.store.config.addProperty("minTimeToDisplayRateMe", 0)
            server.store.config.addProperty("minLaunchesToDisplayRateMe", 0)
            server.store.config.addProperty("happyUserMinimumDaysSinceLastCrash", 0)
        }
        // A rating URL in the refreshed config shows the edited config.json has arrived.
        assertTrue("config.json arrived", AppRun.refreshConfig { it.appRatingURL != null })
        // Three launcher starts make the three launches.
        repeat(3) { AppRun.launch(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN)) }
        val app = RuntimeEnvironment.getApplication()
        val home = AppRun.launch(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "startup"))
        assertTrue(AppRun.waitFor { AppRun.texts(home).any { it.startsWith("A placeholder story") } })
        // Each tap opens the first story view on the page, ten times in all.
        repeat(10) { AppRun.find(home.window.decorView) { it is PostItemPhone }!!.performClick() }
        val title = app.getString(res.R.string.rate_me_title)
        // The prompt waits for a new start of home, so this same screen never shows it.
        assertFalse("no rate-me page before a later start", AppRun.texts(home).contains(title))
        val later = AppRun.launch(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "startup"))
        assertTrue("the rate-me page is shown", AppRun.waitFor { AppRun.texts(later).contains(title) })
        AppRun.tap(later.window.decorView, "Rate it")
        // Rate it starts an intent for the rating page on this test's server.
        assertEquals("${server.baseUrl}/pages/rate", shadowOf(later).nextStartedActivity?.dataString)
        val again = AppRun.launch(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "startup"))
        assertTrue(AppRun.waitFor { AppRun.texts(again).any { it.startsWith("A placeholder story") } })
        // Here waitFor is expected to return false, because the title must not appear within its
        // limit.
        assertFalse("not asked again", AppRun.waitFor(3) { AppRun.texts(again).contains(title) })
    }
}
