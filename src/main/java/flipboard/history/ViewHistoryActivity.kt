/*
 * Shows the view history screen by building a ViewHistoryPresenter around the history section and
 * a CarouselState ViewModel, then handing the presenter the content view and forwarding the
 * activity's lifecycle to it. The presenter is created in onCreate, and the back-press, pause,
 * resume and destroy callbacks all rely on that lateinit field already being set.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity
import app.feed.holder.CarouselState
import app.feed.holder.ViewHistoryHelper
import app.feed.holder.ViewHistoryPresenter

/**
 * Display the produce view history
 */
class ViewHistoryActivity : FlipboardActivity() {
    companion object {

        /**
         * Callers pass a navFrom tag, which is stored under the same extra key that onCreate reads
         * back.
         */
        fun start(context: Context, navFrom: String) {
            val intent = Intent(context, ViewHistoryActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            context.startActivity(intent)
        }
    }

    private val presenter by lazy {
        ViewModelProvider(this).get(CarouselState::class.java) // keep this object during orientation change
    }

    override fun provideViewModel(): CarouselState = presenter

    private lateinit var viewHistoryPresenter: ViewHistoryPresenter

    override fun getNavFrom() = "view_history"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch without the extra, such as one not made through start, gets the tag "unknown".
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        viewHistoryPresenter = ViewHistoryPresenter(this, ViewHistoryHelper.getViewHistorySection(context = this), presenter, navFrom)
        setActionBarEnabled(true)
        setContentView(viewHistoryPresenter.rootView)
        viewHistoryPresenter.onCreate(savedInstanceState)
        viewHistoryPresenter.setRefreshing2(true, true)
    }

    override fun onBackPressed() {
        // While the presenter reports a search in progress, back presses are swallowed and the
        // activity stays open.
        if (viewHistoryPresenter.isSearching) {
            // ignore backpress
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewHistoryPresenter.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // onCreate and onResume pass true here, and pause passes false while the screen is not in
        // the foreground.
        viewHistoryPresenter.setRefreshing2(false, true)
    }

    override fun onResume() {
        super.onResume()
        viewHistoryPresenter.setRefreshing2(true, true)
    }
}
