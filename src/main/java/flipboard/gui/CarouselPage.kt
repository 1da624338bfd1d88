/*
 * Callbacks a host calls on a carousel page, each with a do-nothing default. The no-argument
 * onEnter passes two nulls on to onEnter(target, from), which passes them to onEnterCarousel, and
 * onLeave goes to onLeaveCarousel, so a page may hook in at either level.
 */
package flipboard.gui

import android.view.View

/**
 * One page of the home carousel backed by a presenter instead of a section feed. The host calls
 * the callbacks as the page is entered, searched from, navigated within, refreshed or destroyed;
 * a page that has nothing to do for a callback keeps the default, which does nothing.
 */
interface CarouselPage {
    /**
     * The page's root view, which the host shows.
     */
    val view: View

    /** The page is shown; [target] picks a sub-tab or item, [from] is where the user came from. */
    fun onEnter(target: String?, from: String?) {
        onEnterCarousel(target, from)
    }

    /** The page is shown again with nothing new to target (e.g. its screen resumed). */
    fun onEnter() {
        onEnter(null, null)
    }

    /** The page is no longer the one shown. */
    fun onLeave() {
        onLeaveCarousel()
    }

    /**
     * Called from the default [onEnter] and [onLeave]: pages that keep their own entered/left
     * state implement this pair instead of overriding those.
     */
    fun onEnterCarousel(id: String?, source: String?) {}

    fun onLeaveCarousel() {}

    fun onSearch(searchType: String?, referringPage: String?) {}

    fun onNavigate(curItem: String?, navFrom: String?) {}

    fun updateLatestDate() {}

    fun onDestroy() {}
}
