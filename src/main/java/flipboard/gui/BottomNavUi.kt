/*
 * Builds a five-tab bottom navigation screen from one inflated layout: a ViewFlipper holds each
 * page's content view, and a bar holds one tab per page. Each page is a PageEntry that pairs a
 * CarouselPage presenter with its tab holder. The keys 0–4 of the pages map serve as the flipper
 * child index and as the index stored in model.targetPageIndex. Every page switch (tab tap,
 * selectPage, back press or init) goes through showPage, which deselects and leaves the old page
 * before entering the new one, while a repeat tap on the current tab refreshes it instead.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import discovery.ExploreTabView
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.ProfileView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.notifications.NotificationsView
import resources.R
import app.tile.TocView

class BottomNavUi(
    activity: FlipboardActivity,
    private val model: HomeCarouselActivity.HomeViewModel,
    homeCarouselPresenter: HomeCarouselView,
    initialTargetSubTabId: String?,
    initialNavFrom: String
) {
    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)

    private val pageFlipper = contentView.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
    private val bottomNav = contentView.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
    private val tocPresenter = TocView(activity, model, true)
    private val searchPresenter = ExploreTabView(activity, pageFlipper, initialTargetSubTabId)
    private val notificationsPresenterLazy = lazy { NotificationsView(activity) }
    private val profilePresenter = ProfileView(activity)

    private val homePage = PageEntry(
        pageKey = PAGE_KEY_HOME,
        presenter = homeCarouselPresenter,
        bottomNavViewHolder = BottomNavItemHolder(activity, bottomNav, R.drawable.selector_tab_compose_home, R.string.all_feeds)
    )

    private val tocPage = PageEntry(
        pageKey = PAGE_KEY_TOC,
        presenter = tocPresenter,
        bottomNavViewHolder = BottomNavItemHolder(activity, bottomNav, R.drawable.ic_explore_24dp, R.string.explore)
    )

    private val searchPage = PageEntry(
        pageKey = PAGE_KEY_SEARCH,
        presenter = searchPresenter,
        bottomNavViewHolder = BottomNavItemHolder(activity, bottomNav, R.drawable.ic_search, R.string.category)
    )

    private val notificationsPageLazy = lazy {
        PageEntry(
            pageKey = PAGE_KEY_NOTIFICATIONS,
            presenter = notificationsPresenter,
            bottomNavViewHolder = BottomNavItemHolder(activity, bottomNav, R.drawable.ic_notification, R.string.notifications)
        )
    }
    private val notificationsPage: PageEntry
        get() = notificationsPageLazy.value
    private val notificationsPresenter: NotificationsView
        get() = notificationsPresenterLazy.value

    private val profilePage = PageEntry(
        pageKey = PAGE_KEY_PROFILE,
        presenter = profilePresenter,
        bottomNavViewHolder = BottomNavItemHolder(activity, bottomNav, R.drawable.ic_profile_24dp, R.string.profile)
    )

    /**
     * Keys must stay 0..4 in this order. mapOf keeps insertion order, so init adds flipper
     * children and tabs in key order, and showPage then uses the key directly as displayedChild.
     * Building this map reads notificationsPage, which creates the notifications entry and its
     * presenter during construction.
     */
    private val pages =
        mapOf(
            0 to homePage,
            1 to tocPage,
            2 to searchPage,
            3 to notificationsPage,
            4 to profilePage
        )

    /**
     * Starts as home so that init's showPage has an old page to deselect; it is replaced right
     * away by the model's target page.
     */
    private var selectedPage: PageEntry = pages.values.first()

    init {
        // Each page contributes its content to the flipper and its tab to the bottom bar
        for ((pageIndex, page) in pages) {
            pageFlipper.addView(page.presenter.view)
            val tabView = page.bottomNavViewHolder.itemView
            // The listener passes this instance to the companion's onPageTabClicked, which logs
            // the switch and then calls showPage.
            tabView.setOnClickListener { onPageTabClicked(page, this, pageIndex, it) }
            bottomNav.addView(tabView)
        }
        val initialPageIndex = model.targetPageIndex
        // A stored index outside 0..4 fails here with IllegalArgumentException.
        val initialPage = requireNotNull(pages[initialPageIndex]) { "Invalid page index: $initialPageIndex" }
        // isInit = true skips both the same-page refresh and onLeave, since no page has been
        // entered yet. For example, a targetPageIndex of 0 still enters home even though
        // selectedPage already holds home.
        showPage(initialPageIndex, initialPage, isInit = true, nav_from = initialNavFrom)
        // The count callback drives the dot on the notifications tab; see
        // onNotificationsCountChanged.
        NotificationsCountObserver.observeNotificationCount(activity, ::onNotificationsCountChanged)
    }

    /**
     * Only the home and notifications pages expose feed items, and null entries from the
     * notifications list are dropped; any other page gives null.
     */
    fun getFeedItems(): List<FeedItem>? {
        return when (selectedPage.presenter) {
            is HomeCarouselView -> (selectedPage.presenter as HomeCarouselView).getFeedItems()
            is NotificationsView -> (selectedPage.presenter as NotificationsView).feedItems.filterNotNull()
            else -> null
        }
    }

    /**
     * Home reports its current section id and falls back to the generic home name when that id is
     * null; every other page maps to a fixed name.
     */
    fun getCurrentPageName(): String {
        return when (selectedPage.presenter) {
            is HomeCarouselView ->
                (selectedPage.presenter as HomeCarouselView).getCurrentSectionId() ?: "bottom_nav_page_home"

            is TocView -> "bottom_nav_page_toc"
            is ExploreTabView -> "bottom_nav_page_search"
            is NotificationsView -> "bottom_nav_page_notifications"
            is ProfileView -> "bottom_nav_page_profile"
            else -> "bottom_nav_page_unknown"
        }
    }

    fun getCurrentSection(): Section? {
        return when (selectedPage.presenter) {
            is HomeCarouselView -> (selectedPage.presenter as HomeCarouselView).getCurrentSection()
            is NotificationsView -> (selectedPage.presenter as NotificationsView).section
            else -> null
        }
    }

    /**
     * Returns whether the back press was consumed. Home decides through its own handleBack, while
     * any other page jumps back to home (index 0) and always returns true.
     */
    fun handleBackPress(): Boolean {
        return when (selectedPage.presenter) {
            is HomeCarouselView -> {
                (selectedPage.presenter as HomeCarouselView).handleBack()
            }

            else -> {
                pages[0]?.let { showPage(0, it) }
                true
            }
        }
    }

    /**
     * Only disposes the notifications presenter's current subscription.
     */
    fun refreshNotifications() {
        notificationsPresenter.disposeSubscription()
    }

    /**
     * An index outside 0..4 is ignored. Selecting the page already shown refreshes it with tabId
     * instead of switching.
     */
    fun selectPage(targetPageIndex: Int, tabId: String?, navFrom: String?) {
        pages[targetPageIndex]?.let { showPage(targetPageIndex, it, tab = tabId, nav_from = navFrom) }
    }

    fun showEduOnProfile(tryShowEdu: (View) -> Boolean): Boolean {
        return tryShowEdu(profilePage.bottomNavViewHolder.itemView)
    }

    fun getTocItemView(): View = tocPage.bottomNavViewHolder.itemView

    /**
     * The screen is going away: every page that was built is told so it can drop its
     * subscriptions. The notifications page is left alone when it was never built.
     */
    fun onDestroy() {
        for (page in listOf(homePage, tocPage, searchPage, profilePage)) {
            page.presenter.onDestroy()
        }
        if (notificationsPresenterLazy.isInitialized()) {
            notificationsPresenter.onDestroy()
        }
    }

    /**
     * Page 3 is the notifications tab: a count of 0 hides the dot and any count of 1 or more shows
     * it.
     */
    private fun onNotificationsCountChanged(notificationsCount: Int) {
        pages[3]?.bottomNavViewHolder?.setDotVisible(notificationsCount > 0)
    }

    private fun showPage(
        pageIndex: Int,
        page: PageEntry,
        isInit: Boolean = false,
        tab: String? = null,
        nav_from: String? = null
    ) {
        // Re-selecting the shown page refreshes it in place instead of leaving and re-entering it.
        if (!isInit && page == selectedPage) {
            refreshPage(page, tab)
            return
        }

        // The old page is deselected and left before selectedPage moves, so that onLeave and
        // onEnter each reach the correct presenter.
        selectedPage.bottomNavViewHolder.updateSelection(false)
        if (!isInit) {
            selectedPage.presenter.onLeave()
        }
        selectedPage = page
        // Storing the index in the model is what init reads back as targetPageIndex to choose the
        // starting page.
        model.targetPageIndex = pageIndex
        page.bottomNavViewHolder.updateSelection(true)
        // A null nav_from is reported as "bottom_nav".
        page.presenter.onEnter(tab, nav_from ?: "bottom_nav")
        pageFlipper.displayedChild = pageIndex
    }

    /**
     * This runs on a second tap on the active tab. Home goes back through handleBack, Toc and
     * notifications scroll to top, Explore switches to the given sub-tab, and profile reloads its
     * grid.
     */
    private fun refreshPage(page: PageEntry, tab: String?) {
        when (page.presenter) {
            is HomeCarouselView -> (page.presenter as HomeCarouselView).handleBack()
            is TocView -> (page.presenter as TocView).scrollToTop()
            is ExploreTabView -> (page.presenter as ExploreTabView).selectTab(tab)
            is NotificationsView -> (page.presenter as NotificationsView).scrollToTop()
            is ProfileView -> (page.presenter as ProfileView).refreshGrid()
        }
    }

    private class PageEntry(val pageKey: String, val presenter: CarouselPage, val bottomNavViewHolder: BottomNavItemHolder)

    private class BottomNavItemHolder(
        context: Context,
        parent: ViewGroup,
        @DrawableRes iconResId: Int,
        @StringRes descriptionResId: Int
    ) {
        /**
         * Inflated with the bar as parent for layout params but not attached; init adds it to
         * bottomNav.
         */
        val itemView = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)
        private val iconView = itemView.findViewById<ImageView>(R.id.bottom_nav_view_icon)
        private val dotView = itemView.findViewById<View>(R.id.bottom_nav_view_dot)
        private val bottomLineView = itemView.findViewById<View>(R.id.bottom_nav_view_bottom_line)

        init {
            iconView.setImageResource(iconResId)
            // 0.32 is the unselected look, the same value that updateSelection(false) sets.
            iconView.alpha = 0.32f
            val contentDescription = context.getString(descriptionResId)
            iconView.contentDescription = contentDescription
        }

        fun updateSelection(isSelected: Boolean) {
            iconView.isSelected = isSelected
            iconView.alpha = if (isSelected) 1.0f else 0.32f
            // INVISIBLE keeps the underline's layout space when deselected, whereas the
            // notification dot uses GONE.
            bottomLineView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        }

        fun setDotVisible(visible: Boolean) {
            dotView.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    companion object {
        private val PAGE_KEY_HOME = "home"
        private val PAGE_KEY_TOC = "toc"
        private val PAGE_KEY_SEARCH = "search"
        private val PAGE_KEY_NOTIFICATIONS = "notifications"
        private val PAGE_KEY_PROFILE = "profile"

        /**
         * Only a real switch is logged, as a home_tab tap with the target page key as method and
         * the previous page key as nav_from. A tap on the current tab is not logged, but it still
         * reaches showPage, which refreshes that page.
         */
        private fun onPageTabClicked(page: PageEntry, owner: BottomNavUi, i: Int, view: View) {
            if (page != owner.selectedPage) {
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.home_tab)
                usageEvent.set(UsageEvent.CommonEventData.method, page.pageKey)
                usageEvent.set(UsageEvent.CommonEventData.nav_from, owner.selectedPage.pageKey)
                usageEvent.submit(true)
            }
            owner.showPage(i, page)
        }
    }
}
