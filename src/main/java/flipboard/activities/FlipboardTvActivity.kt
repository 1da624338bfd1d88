/*
 * Hosts the Flipboard TV home screen. A FlipboardTvPresenter built in onCreate supplies the entire
 * content view, and the activity forwards pause and resume to it.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import tv.FlipboardTvPresenter

/**
 * Home screen for Flipboard TV.
 */
class FlipboardTvActivity : FlipboardActivity() {
    /**
     * Assigned in onCreate, which runs before any of the pause or resume calls that use it.
     */
    private lateinit var flipboardTvPresenter: FlipboardTvPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isFullscreen = false
        flipboardTvPresenter = FlipboardTvPresenter(this, true)
        setContentView(flipboardTvPresenter.view)
    }

    override fun onPause() {
        // The presenter pauses before the activity's own onPause runs.
        flipboardTvPresenter.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        flipboardTvPresenter.resume(null, null)
    }

    override fun getPageType(): String = "flipboard_tv_home"

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, FlipboardTvActivity::class.java))
        }
    }
}
