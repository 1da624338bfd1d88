package jobs

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.activities.FlipboardTvActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.TvVideoActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.history.ViewHistoryActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The view history, a video played from a feed, and TV. */
@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {
    @get:Rule val serverRule = AppRun.ServerPerTest()
    private val server get() = serverRule.server
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the local TV screen (its nearest channel), taps the video row of its feed and returns what the app started. */
    private fun playVideoFromFeed(): Intent {
        val screen = AppRun.launch(FlipboardLocalTvActivity::class.java)
        assertTrue(AppRun.texts(screen).toString(), AppRun.waitFor { VIDEO in AppRun.texts(screen) })
        AppRun.tap(screen.window.decorView, VIDEO)
        return shadowOf(screen).nextStartedActivity
    }

    /** A video in a feed shows as a row; tapping it plays its stream in the app's player. */
    @Test
    fun videoInFeedPlaysInThePlayer() {
        val player = playVideoFromFeed()
        assertEquals(TvVideoActivity::class.java.name, player.component?.className)
        assertEquals("https://video.example/night-sky.mp4", player.getStringExtra(TvVideoActivity.EXTRA_URL))
    }

    /** A watched video is listed in the history the profile tab opens, found by search, and cleared. */
    @Test
    fun watchedVideoIsListedSearchedAndCleared() {
        playVideoFromFeed()
        val home = AppRun.launch(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "startup"))
        (AppRun.find(home.window.decorView) { it.contentDescription == "Profile" }!!.parent as View).performClick()
        AppRun.tap(home.window.decorView, "History")
        val history = AppRun.launch(ViewHistoryActivity::class.java, shadowOf(home).nextStartedActivity)
        assertTrue(AppRun.texts(history).toString(), AppRun.waitFor { VIDEO in AppRun.texts(history) })
        // The row names the video's publisher, its author.
        assertTrue(AppRun.texts(history).toString(), "Sam Reader" in AppRun.texts(history))

        history.findViewById<View>(res.R.id.search_button).performClick()
        history.findViewById<TextView>(res.R.id.search_edit_text).text = "harbour"
        assertTrue(AppRun.waitFor { VIDEO !in AppRun.texts(history) })
        history.findViewById<TextView>(res.R.id.search_edit_text).text = "night sky"
        assertTrue(AppRun.waitFor { VIDEO in AppRun.texts(history) })

        history.findViewById<View>(res.R.id.back_button).performClick()
        history.findViewById<View>(res.R.id.clear_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRun.tap(home.window.decorView, "History")
        val reopened = AppRun.launch(ViewHistoryActivity::class.java, shadowOf(home).nextStartedActivity)
        assertTrue(AppRun.texts(reopened).toString(), AppRun.waitFor { "Stories you view will show up here" in AppRun.texts(reopened) })
        assertFalse(VIDEO in AppRun.texts(reopened))
    }

    /** On a television the app starts at the TV home, whose local channels offer the server's local lists, nearest first. */
    @Test
    fun televisionStartsAtTvHomeWithLocalChannels() {
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        FlipboardManager.instance.onFirstLaunchDone()
        val launch = AppRun.launch(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(FlipboardTvActivity::class.java.name, next?.component?.className)

        val tv = AppRun.launch(FlipboardTvActivity::class.java, next)
        AppRun.tap(tv.window.decorView, "Local channels")
        val local = AppRun.launch(FlipboardLocalTvActivity::class.java, shadowOf(tv).nextStartedActivity)
        val picker = local.findViewById<Spinner>(res.R.id.local_tv_spinner)
        assertTrue(AppRun.waitFor { (picker.adapter?.count ?: 0) == 2 })
        assertEquals("Springfield Local News", picker.selectedItem)
        assertEquals("Riverside Local News", picker.adapter.getItem(1))
    }

    private companion object {
        const val VIDEO = "A placeholder video about the night sky"
    }
}
