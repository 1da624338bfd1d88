/*
 * Owns a ViewPager and its TocPagerAdapter and turns the screen's navigation requests into calls
 * on them: page changes go to the pager, and panels go to the adapter. The pager's state leaves
 * and returns through saveState and restoreState.
 */
package toc

import android.os.Parcelable
import android.view.View
import androidx.viewpager.widget.ViewPager
import flipboard.activities.FlipboardActivity
import flipboard.home.TabletTocActivity

/**
 * The tablet table-of-contents screen: a pager with the cover page (when it is on) and the page of
 * the user's sections, plus the profile, search (Explore) and notifications panels opened over it.
 */
class TocPresenter(
    private val activity: FlipboardActivity,
    viewModel: TabletTocActivity.TocViewModel
) {
    private val pager: ViewPager = ViewPager(activity).apply {
        // The view hierarchy saves and restores state only for views that have an id.
        id = View.generateViewId()
    }
    /**
     * Built with the pager so it can act on it, and set as the pager's adapter in init.
     */
    private val adapter = TocPagerAdapter(activity, viewModel, pager)

    /** The view the screen shows. */
    val rootView: View
        get() = pager

    init {
        // Runs after both properties above are set, because initializers and init blocks run in
        // the order they are written.
        pager.adapter = adapter
    }

    /** Opens the user's profile panel. */
    fun openProfile() {
        adapter.openProfile()
    }

    /** Shows the page of the user's sections (the tiles). */
    fun openTilesPage() {
        pager.setCurrentItem(TocPagerAdapter.tocIndex(), true)
    }

    /** Opens Explore (search), on the content guide group [groupId] when one is given. */
    fun openExplore(groupId: String?) {
        adapter.openSearch(groupId)
    }

    /** Opens the notifications panel. */
    fun openNotifications() {
        adapter.openNotifications()
    }

    /** The pager's state (which page is shown), for the activity's saved state. */
    fun saveState(): Parcelable? = pager.onSaveInstanceState()

    /** Restores a state [saveState] returned. */
    fun restoreState(state: Parcelable) {
        pager.onRestoreInstanceState(state)
    }
}
