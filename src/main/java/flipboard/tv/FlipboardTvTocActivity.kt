/*
 * Shows a TV table-of-contents screen built around a TocView whose filter, category, search and
 * sort state lives in TocViewModel. Callers launch it through start, which stores the navigation
 * source as an extra. onCreate sets the TocView's view as content and then calls onEnter with that
 * source, or "unknown" when it is missing. The view finishes the activity on back and keeps
 * sections by their isPremium flag. Both the view and the ViewModel are lazy, so reading tocView
 * first creates the ViewModel it is handed.
 */
package flipboard.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import extensions.getDrawableCompat
import flipboard.activities.FlipboardActivity
import flipboard.activities.StateViewModel
import resources.R.drawable as DrawableRes
import app.tile.TocView
import app.ads2.isPremium

/**
 * Tv 版的目录页
 */
class FlipboardTvTocActivity : FlipboardActivity() {
    companion object {
        fun start(context: Context, navFrom: String) {
            val intent = Intent(context, FlipboardTvTocActivity::class.java)
            intent.putExtra("extra_nav_from", navFrom)
            context.startActivity(intent)
        }

    }

    class TocViewModel : StateViewModel(), TocView.TocModel {
        override var filtered = false
        override var category: TocView.TocCategory = TocView.TocCategory.ALL
        override var searchText: CharSequence = ""
        override var sortOrder: TocView.SortOrder = TocView.SortOrder.USER_DEFINED

        /**
         * Reordering is allowed exactly when filtered is true, and filtered starts as false.
         */
        override fun canReorder(): Boolean {
            return filtered
        }

    }

    val tocView by lazy {
        TocView(this, viewModel, true, onBackButtonClicked = {
            finish()
        }, headerTitleIcon = getDrawableCompat(DrawableRes.toc_circle),
                sectionFilter = { section ->
            section.isPremium
        })
    }

    /**
     * Scoped to this activity through ViewModelProvider, so a recreated activity gets the same
     * TocViewModel and keeps its state.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(TocViewModel::class.java)
    }

    override fun getStateViewModel(): TocViewModel? {
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(tocView.view)
        // Runs after setContentView so the view is attached before it is entered.
        tocView.onEnter(null, intent.getStringExtra("extra_nav_from") ?: "unknown")
    }

    override fun getPageName(): String {
        return "flipboard_tv_toc"
    }
}
