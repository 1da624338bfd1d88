package flipboard.gui

import android.view.View

/**
 * One page of the home carousel backed by a presenter instead of a section feed. The host calls
 * the callbacks as the page is entered, searched from, navigated within, refreshed or destroyed;
 * a page that has nothing to do for a callback keeps the default, which does nothing.
 */
interface CarouselPage {
    val view: View

    fun onEnter(target: String?, from: String?) {}

    fun onSearch(searchType: String?, referringPage: String?) {}

    fun onNavigate(curItem: String, navFrom: String) {}

    fun updateLatestDate() {}

    fun onDestroy() {}
}
