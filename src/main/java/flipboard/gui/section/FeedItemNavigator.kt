/*
 * Sends a tapped feed item to the screen that suits it. The top-level openItem first tries a
 * custom tab for CustomTabItem holders. FeedItemNavigator never uses a custom tab, and it sends
 * wrappers that are not feed item holders to a web view. showItem deals with flint ads first and
 * then picks a branch by holder type. The detail-screen branches build an intent with
 * Navigator.intentFor and pass it to launchItemIntent, which adds extras, puts the item into the
 * section if it is missing, and starts the activity for result with request code 20034.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.viewModels
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import items.AdItem
import items.AlbumItem
import app.feed.video.BaseVideo
import items.CommentableItem
import app.feed.video.CoverItemHolder
import items.CustomTabItem
import items.ExternalLinkItem
import items.FeedItemHolder
import items.SectionLinkItem
import items.TrackableItem
import items.feedItem
import items.itemId
import items.sectionLink
import resources.R
import usage.UsageTracker
import app.ads2.FollowRequests
import app.ads2.HappyUserTracker
import app.ads2.Navigator
import app.ads2.VideoLauncher

/**
 * Opens an item, in a custom tab when that is enabled and supported by the item.
 *
 * @param item the item to open
 * @param section the section that the item belongs to
 * @param positionInRoundUpCarousel if the item is within a round up, the position of the item within that carousel
 * @param activity the current Activity
 * @param wasPreselected whether the item was preselected
 * @param viewToAnimateFrom the view to animate from when opening the item
 * @param navFrom describe the source of the navigation
 */
fun openItem(
    item: FeedItemHolder<FeedItem>,
    section: Section,
    positionInRoundUpCarousel: Int? = null,
    activity: FlipboardActivity,
    wasPreselected: Boolean,
    viewToAnimateFrom: View?,
    navFrom: String,
    openSocialCard: Boolean = false,
    isItemPromoted: Boolean = false,
    filter: UsageEvent.Filter? = null
) {
    // Only CustomTabItem holders can open in a custom tab, and only while custom tabs are enabled;
    // every other case goes to showItem.
    if (item is CustomTabItem) {
        val customTabsLauncher = ItemCustomTabsLauncher.instance
        if (customTabsLauncher.isCustomTabsEnabled()) {
            customTabsLauncher.openItemInCustomTab(
                item,
                section,
                activity,
                wasPreselected,
                viewToAnimateFrom,
                navFrom,
                filter
            )
            // Returning here keeps showItem from opening the item a second time.
            return
        }
    }
    // openSocialCard and isItemPromoted only come into play on this path, because the custom tab
    // call does not take them.
    showItem(
        item,
        section,
        positionInRoundUpCarousel,
        activity,
        wasPreselected,
        viewToAnimateFrom,
        navFrom,
        openSocialCard,
        isItemPromoted,
        filter
    )
}

/**
 * Opens items the usual way, never in a custom tab: the way back for items a custom tab could not
 * show (see [ItemCustomTabsLauncher]).
 */
object FeedItemNavigator {
    /**
     * Opens [item] of [section] in the way that fits its type; a plain web link (not a feed item)
     * opens in the browser.
     */
    fun openItem(
        item: wrappers.ItemWrapper<FeedItem>,
        section: Section,
        positionInRoundUpCarousel: Int?,
        activity: FlipboardActivity,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        filter: UsageEvent.Filter? = null
    ) {
        // The cast checks the class only, since the generic argument is erased at runtime.
        @Suppress("UNCHECKED_CAST")
        val holder = item as? FeedItemHolder<FeedItem>
        // A null holder means the wrapper is not a feed item holder, so its url opens in a web
        // view with the item's title.
        if (holder != null) {
            // This call resolves to the member openItem below, not the top-level one, so no custom
            // tab is tried.
            openItem(holder, section, positionInRoundUpCarousel, activity, wasPreselected, viewToAnimateFrom, navFrom, filter)
        } else {
            Navigator.openWebView(activity, item.item.title, item.url, navFrom)
        }
    }

    /** Opens [item] of [section] in the way that fits its type (not in a custom tab). */
    fun openItem(
        item: FeedItemHolder<FeedItem>,
        section: Section,
        positionInRoundUpCarousel: Int?,
        activity: FlipboardActivity,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        filter: UsageEvent.Filter? = null
    ) {
        // openSocialCard and isItemPromoted are always false on this path.
        showItem(item, section, positionInRoundUpCarousel, activity, wasPreselected, viewToAnimateFrom, navFrom, false, false, filter)
    }
}

/**
 * Opens the item in the way that fits its type.
 */
private fun showItem(
    item: FeedItemHolder<FeedItem>, section: Section, positionInRoundUpCarousel: Int? = null,
    activity: FlipboardActivity, wasPreselected: Boolean,
    viewToAnimateFrom: View?, navFrom: String, openSocialCard: Boolean = false, isItemPromoted: Boolean = false,
    filter: UsageEvent.Filter? = null
) {
    // If the item is an ad, extract out the underlying item to conform
    // with old-style navigation
    var itemToOpen: FeedItemHolder<*> = item
    // ad is set only when an AdItem wraps an Ad, and it is then passed on for section referral and
    // click logging.
    var ad: Ad? = null

    // If an AdItem's ad is not an Ad, itemToOpen stays the AdItem and goes through the type checks
    // as it is.
    if (itemToOpen is AdItem) {
        val potentialAd = itemToOpen.ad()
        if (potentialAd is Ad) { // flint ad
            ad = potentialAd
            // The impression is logged every time a flint ad is opened, before the choice between
            // its deep link and its wrapped item.
            AdService.logAdImpression(
                itemToOpen.sectionId(),
                itemToOpen.sectionItems(),
                ad,
                false
            )
            // With deeplink_clicks set, the deep link opens through ACTION_VIEW and nothing else
            // runs: no usage logging and no detail screen.
            if (ad.deeplink_clicks) {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(itemToOpen.deeplink())
                    )
                )
                return
            } else {
                // From here on the type checks test the wrapped item, not the ad holder.
                itemToOpen = itemToOpen.wrappedItem()
            }
        }
    }
    // Cover holders open nothing.
    if (itemToOpen is CoverItemHolder) {
        return

    } else if (itemToOpen is SectionLinkItem) {
        // Only "layout" is renamed, so "layout" becomes "section_item" and any other navFrom, such
        // as "search", passes through unchanged.
        val actualNavFrom = if (navFrom == "layout") {
            "section_item"
        } else {
            navFrom
        }
        // The ad found above, if there is one, is applied as the referrer of the section built
        // from the link.
        SectionNavigator.fromSectionLink(itemToOpen.sectionLink(), ad, section)
            .launchSection(
                activity,
                actualNavFrom,
                section.remoteId,
                itemToOpen.itemId(),
                filter = filter
            )
    } else if (itemToOpen is AlbumItem) {
        FollowRequests.openAlbum(item.feedItem(), activity, "item-album")
    } else if (itemToOpen is CommentableItem) {
        // viewModels() on the activity gives the model scoped to that activity.
        val feedActionsViewModel: FeedActionsViewModel by activity.viewModels()
        feedActionsViewModel.handleCommentAction(
            FeedItemNavigatorFactory(activity, section, "layout_item", filter = filter),
            CommentOptions.ItemCommentOptions(
                item = item.feedItem(),
                showKeyboard = true
            )
        )
    } else if (FlipboardManager.instance.isTablet() && itemToOpen !is BaseVideo) {
        // On tablets every remaining non-video item goes straight to the detail intent, which
        // skips the TrackableItem logging and the preselection extras of openFeedItem.
        val intent = Navigator.intentFor(
            activity, item.itemId(), section.remoteId, navFrom, openSocialCard, filter
        )
        launchItemIntent(
            intent,
            item,
            ad,
            section,
            positionInRoundUpCarousel,
            activity,
            viewToAnimateFrom,
            isItemPromoted
        )
    } else if (itemToOpen is BaseVideo) {
        // The section link's url is used only when the section meta has no video icon and the link
        // has a url; otherwise the video starts without a link url.
        val videoLinkUrl = if (!section.meta.videoIcon && item.sectionLink()?.url != null) {
            item.sectionLink()?.url
        } else {
            null
        }
        VideoLauncher.startVideo(
            activity, section.remoteId, videoLinkUrl, item.feedItem().idString,
            item.feedItem(), item.feedItem().videoUrl, navFrom,
            true, false, filter = filter
        )

    } else {
        // Usage is logged only for TrackableItem holders, before the detail screen is launched.
        if (itemToOpen is TrackableItem) {
            UsageTracker.logItemUsage(section, item.feedItem(), 0)
        }
        openFeedItem(
            activity, section, item, ad, positionInRoundUpCarousel,
            wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, isItemPromoted, filter
        )
    }
}

/**
 * Builds the detail intent for phones, and for video items on tablets are not sent here; it adds
 * preselection extras and then hands off to launchItemIntent.
 */
private fun openFeedItem(
    flipboardActivity: FlipboardActivity,
    section: Section,
    item: FeedItemHolder<FeedItem>,
    flintAd: Ad?,
    positionInRoundUpCarousel: Int?,
    wasPreselected: Boolean,
    viewToAnimateFrom: View?,
    navFrom: String,
    openSocialCard: Boolean,
    isItemPromoted: Boolean,
    filter: UsageEvent.Filter?
) {
    val intent = Navigator.intentFor(
        flipboardActivity, item.itemId(), section.remoteId, navFrom, openSocialCard, filter
    )

    // For a preselected item, the activity's launchedByFlipboard value is copied into the intent
    // and opened_from_seneca is set.
    if (wasPreselected) {
        intent.putExtra(
            "launched_by_flipboard_activity",
            flipboardActivity.launchedByFlipboard
        )
        intent.putExtra("opened_from_seneca", true)
    }
    launchItemIntent(
        intent,
        item,
        flintAd,
        section,
        positionInRoundUpCarousel,
        flipboardActivity,
        viewToAnimateFrom,
        isItemPromoted
    )
}

private fun launchItemIntent(
    intent: Intent, item: FeedItemHolder<FeedItem>, flintAd: Ad?, section: Section,
    positionInRoundUpCarousel: Int?, activity: FlipboardActivity, view: View?,
    isItemPromoted: Boolean
) {
    // Counted on every detail launch, from both the tablet branch and openFeedItem.
    HappyUserTracker.incrementDetailViews()
    intent.putExtra("extra_item_promoted", isItemPromoted)
    // The carousel position is added only when the item belongs to a round up.
    if (positionInRoundUpCarousel != null) {
        intent.putExtra(
            "position_in_round_up_item_carousel",
            positionInRoundUpCarousel
        )
    }
    // The section gets the item if it does not already list it by id, so the section holds the
    // item being shown.
    if (section.findTocItem(item.itemId()) == null) {
        section.addUniqueItems(
            listOf(item.feedItem())
        )
    }
    // On tablets with a source view, the screen scales up from the view's full bounds; both
    // branches use request code 20034.
    if (FlipboardManager.instance.isTablet() && view != null) {
        val options = ActivityOptions.makeScaleUpAnimation(
            view, 0, 0, view.width,
            view.height
        )
        Navigator.startForResultWithAnimation(
            activity,
            item.feedItem(), section, intent, 20034,
            options.toBundle()
        )
    } else {
        Navigator.startForResult(
            activity,
            item.feedItem(), section, intent, 20034
        )
        // Only on the non-animated path do ExternalLinkItem holders get the slide-in transition
        // and an ad click log; the log needs both the link and its url to be non-null, and flintAd
        // may be null.
        if (item is ExternalLinkItem) {
            activity.overridePendingTransition(
                R.anim.feedback_step_in_from_right,
                0
            )
            val rawItem = item.link()
            if (rawItem != null) {
                val link = rawItem.url()
                if (link != null) {
                    AdService.logAdClick(link, flintAd, true, false)
                }
            }
        }
    }
}
