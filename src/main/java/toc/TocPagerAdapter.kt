/*
 * Supplies a view pager with one or two prebuilt pages: an optional cover page first, unless
 * remote config says no_cover, and the table-of-contents page. init inflates both pages once and
 * fills the header from the current user. It also refreshes the header on user-change events,
 * toggles the notifications badge on unread events, and wires the header buttons to dialog
 * fragments. Page count and positions are recomputed from remote config on every call.
 */
package toc

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import app.ads2.ImageManager
import app.ads2.ActivityContextHelper.bindToView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.toc.CoverPage
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager
import flipboard.service.User2
import onboarding.OnboardingUtil
import resource.R.drawable as DrawableRes
import resource.R.id as IdRes
import resource.R.layout as LayoutRes
import resource.R.string as StringRes
import app.tile.TocView
import util.StringFormatter
import util.applySchedulers

/**
 * Handles the pages inside of the Table of Contents views pager.
 */
internal class TocPagerAdapter(
    private val activity: FlipboardActivity,
    model: TabletTocActivity.TocViewModel,
    root: ViewGroup,
) : PagerAdapter() {

    private val coverPage: CoverPage
    private val tocPage: View

    private val avatarView: ImageView
    private val userNameView: FLTextView
    private val userInfoView: FLStaticTextView
    val notificationsBadge: View

    // ── Init ─────────────────────────────────────────────────────────────────

    init {

        // Inflated without attaching; instantiateItem adds it to the pager container later.
        coverPage = activity.layoutInflater.inflate(LayoutRes.toc_cover_page, root, false) as CoverPage
        coverPage.setup()

        tocPage = activity.layoutInflater.inflate(LayoutRes.toc_page, root, false)
        avatarView = tocPage.findViewById<ImageView>(IdRes.toc_page_avatar)
        userNameView = tocPage.findViewById<FLTextView>(IdRes.toc_page_user_name)
        userInfoView = tocPage.findViewById<FLStaticTextView>(IdRes.toc_page_user_info)
        notificationsBadge = tocPage.findViewById<View>(IdRes.toc_page_notifications_badge)

        val container = tocPage.findViewById<ViewGroup>(IdRes.toc_page_sections_container)
        val tocView = TocView(
            activity,
            model,
            false,
            isCollapsable = true,
            itemLimit = 10,
        )

        container.addView(tocView.view)

        // Fills the header once now; later updates come only from userChangedBus events, which
        // re-read the manager's current user.
        bindUser(FlipboardManager.instance.user)
        val userChanges = applySchedulers(OnboardingUtil.userChangedBus.events())
            .doOnNext { bindUser(FlipboardManager.instance.user) }
        bindToView(userChanges, root).subscribe()

        // Keeps only unread-notification events and narrows their type; the badge then reads the
        // user's unreadCount, not the event.
        val unreadEvents = User2.eventBus.events()
            .filter(UnreadEventPredicate)
            .map(UnreadEventCast)
        val badgeUpdates = applySchedulers(unreadEvents)
            .doOnNext {
                // The badge shows for any positive count, for example 3 → VISIBLE and 0 → GONE.
                notificationsBadge.visibility =
                    if (FlipboardManager.instance.user.unreadCount > 0) View.VISIBLE
                    else View.GONE
            }
        bindToView(badgeUpdates, root).subscribe()

        tocPage.findViewById<View>(IdRes.toc_page_profile_button)
            .setOnClickListener { openProfile() }

        tocPage.findViewById<View>(IdRes.toc_page_search_button)
            .setOnClickListener { openSearch(targetSubTabId = null) }

        tocPage.findViewById<View>(IdRes.toc_page_notifications_button)
            .setOnClickListener { openNotifications() }

        tocPage.findViewById<View>(IdRes.toc_page_refresh_button)
            .setOnClickListener { tocView.forceRefresh() }
    }

    // ── Navigation ───────────────────────────────────────────────────────────

    fun openProfile() {
        ProfileFragment().showIn(activity, "profile")
    }

    fun openNotifications() {
        NotificationsFragment().showIn(activity, "notifications")
    }

    fun openSearch(
        targetSubTabId: String?,
    ) {
        SearchFragment.newInstance(targetSubTabId)
            .showIn(activity, "search")
    }

    // ── User binding ─────────────────────────────────────────────────────────

    fun bindUser(user: User2) {
        // Logged-in users get their account's avatar, name and magazine count; guests get fixed
        // guest text and the placeholder avatar.
        if (!user.isLoggedOut) {
            // A logged-in user must have this account; !! throws NullPointerException otherwise.
            val account = user.getAccount("flipboard")!!
            // With no icon, the placeholder is set directly; otherwise ImageManager loads the icon
            // circle-cropped with the same placeholder.
            if (account.getIcon() == null) {
                avatarView.setImageResource(DrawableRes.avatar_placeholder)
            } else {
                ImageManager.newBuilder(activity)
                    .circleCrop()
                    .placeholder(DrawableRes.avatar_placeholder)
                    .load(account.getIcon())
                    .into(avatarView)
            }
            userNameView.text = account.name

            val magazines = user.magazines
            // Hides the info line when there are no magazines. For example, 1 magazine uses the
            // singular string and 4 use the plural one, each formatted with n.
            if (magazines.isNotEmpty()) {
                val n = magazines.size
                val res = activity.resources
                val string =
                    if (n == 1) res.getString(StringRes.user_info_magazine)
                    else res.getString(StringRes.user_info_magazines)
                userInfoView.text = StringFormatter.format(string, n)
                userInfoView.visibility = View.VISIBLE
            } else {
                userInfoView.visibility = View.GONE
            }
        } else {
            val res = activity.resources
            userNameView.text = res.getString(StringRes.toc_guest_title)
            userInfoView.text = res.getString(StringRes.toc_guest_subtitle)
            userInfoView.visibility = View.VISIBLE
            avatarView.setImageResource(DrawableRes.avatar_placeholder)
        }
    }

    // ── PagerAdapter ─────────────────────────────────────────────────────────

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) =
        container.removeView(item as View)


    /**
     * Two pages when the cover is enabled, otherwise only the TOC page.
     */
    override fun getCount(): Int =
        if (isCoverEnabled()) 2 else 1

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // With the cover, 0 → cover and 1 → TOC. Without it, coverIndex is -1, so 0 → TOC and any
        // other position throws.
        val item = when (position) {
            coverIndex() -> coverPage
            tocIndex() -> tocPage
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }
        // Pages are prebuilt and only attached here; the returned object is the view itself, which
        // isViewFromObject compares against.
        container.addView(item)
        return item
    }

    override fun isViewFromObject(view: View, item: Any) =
        view == item

    companion object Config {

        /**
         * Re-read on every call; any value other than no_cover enables the cover.
         */
        private fun isCoverEnabled(): Boolean =
            FirebaseRemoteConfig.getInstance()
                .getString("tablet_toc_cover_type") != "no_cover"

        /**
         * -1 never equals a pager position, so the cover branch in instantiateItem cannot match
         * while the cover is disabled.
         */
        private fun coverIndex(): Int = if (isCoverEnabled()) 0 else -1

        fun tocIndex(): Int = if (isCoverEnabled()) 1 else 0
    }
}
