/*
 * Opens a feed item in a browser custom tab that has a share action button, share and comments
 * menu items, the app's toolbar colours and, on phone layouts, custom enter and exit animations.
 * The public overload for generic holders sends anything that is not an ItemWrapper straight to
 * FeedItemNavigator. For wrappers, the tab's intent is built first. An item enter event is
 * submitted, and a callback is stored on the activity that reports the time spent once the
 * activity runs it. CustomTabsHelper.launch then opens the URL, with a fallback that opens the
 * item in the app instead.
 */
package flipboard.gui.section

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.annotation.DrawableRes
import androidx.browser.customtabs.CustomTabsIntent
import extensions.getColorCompat
import extensions.getDrawableCompat
import extensions.withMutability
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent
import helpers.CustomTabsHelper
import app.feed.referrer.ReferrerHelper
import res.R
import usage.UsageTracker
import wrappers.ItemWrapper

/**
 * A helper to open a [FeedItem] in a custom tab.
 */
object ItemCustomTabsLauncher {
    /**
     * Read from the global shared preferences on every access, so a changed setting applies to the
     * next call; false when the key was never written.
     */
    val isCustomTabsEnabled: Boolean
        get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean(
            "pref_key_use_chrome_custom_tabs",
            false
        )

    /** This object, for callers that reach it as `ItemCustomTabsLauncher.instance`. */
    @JvmStatic
    val instance: ItemCustomTabsLauncher
        get() = this

    /** Whether items open in custom tabs (the same as the [isCustomTabsEnabled] property). */
    @JvmName("customTabsEnabled")
    fun isCustomTabsEnabled(): Boolean = isCustomTabsEnabled

    /**
     * Opens [item] of [section] in a custom tab when it points at a web page; any other item is
     * opened the usual way (see [FeedItemNavigator.openItem]).
     */
    fun openItemInCustomTab(
        item: items.FeedItemHolder<FeedItem>,
        section: Section,
        activity: FlipboardActivity,
        shareW: Boolean,
        transitionView: View?,
        navFrom: String,
        filter: UsageEvent.Filter?
    ) {
        // The as? cast only checks that the holder is an ItemWrapper; the FeedItem type argument
        // is not checked at runtime, hence the suppression.
        @Suppress("UNCHECKED_CAST")
        val source = item as? ItemWrapper<FeedItem>
        if (source != null) {
            openItemInCustomTab(source, section, activity, shareW, transitionView, navFrom, filter)
        } else {
            // Holders that are not wrappers never get a custom tab; they go through the normal
            // navigator and keep the usage filter.
            FeedItemNavigator.openItem(item, section, null, activity, shareW, transitionView, navFrom, filter)
        }
    }

    /**
     * Rasterises a drawable, typically a vector, at its intrinsic size, because the custom tab
     * builder takes bitmaps for icons; ARGB_8888 keeps the transparent background.
     */
    private fun createIconBitmap(context: Context, @DrawableRes iconId: Int): Bitmap {
        val vectorDrawable: Drawable = context.getDrawableCompat(iconId)
        val icon = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(icon)
        // A Drawable starts with empty bounds and would draw nothing, so the bounds are stretched
        // to the full bitmap before drawing.
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable.draw(canvas)
        return icon
    }

    /**
     * Pressing the comments menu item opens CommentsActivity for this item in this section.
     */
    private fun createCommentsPendingIntent(
        activity: FlipboardActivity,
        section: Section,
        feedItem: FeedItem,
        navFrom: String,
        filter: UsageEvent.Filter?
    ): PendingIntent {
        val commentsIntent = CommentsActivity.createIntent(
            activity,
            section,
            feedItem,
            navFrom,
            false,
            filter
        )
        // All three pending intents use request code 7777; they target different activities, so
        // they stay distinct. FLAG_CANCEL_CURRENT replaces an earlier one for the same activity,
        // so its extras always match the most recently opened item.
        return PendingIntent.getActivity(
            activity.applicationContext, 7777,
            commentsIntent, PendingIntent.FLAG_CANCEL_CURRENT.withMutability(false)
        )
    }

    private fun createSharePendingIntent(
        activity: FlipboardActivity,
        sourceUrl: String?
    ): PendingIntent {
        val shareIntent = Intent(activity, ShareActivity::class.java)
        // sourceUrl may be null, and the text extra is then stored as null.
        shareIntent.putExtra(Intent.EXTRA_TEXT, sourceUrl)
        shareIntent.putExtra("flipboard.extra.navigating.from", "detail")
        shareIntent.putExtra("flipboard.extra.from.custom.tab", true)
        return PendingIntent.getActivity(
            activity.applicationContext, 7777,
            shareIntent, PendingIntent.FLAG_CANCEL_CURRENT.withMutability(false)
        )
    }

    private fun createIntentSharePendingIntent(
        activity: FlipboardActivity,
        item: ItemWrapper<FeedItem>,
        section: Section,
        navFrom: String
    ): PendingIntent {
        val intent =
            IntentShareActivity.createIntent(activity, section, item, navFrom)
        return PendingIntent.getActivity(
            activity.applicationContext, 7777,
            intent, PendingIntent.FLAG_CANCEL_CURRENT.withMutability(false)
        )
    }

    /**
     * elapsedRealtime is monotonic and ignores wall-clock changes. For example, a start of 10000
     * and a current value of 25000 report 15000 ms, both as section time spent and as time_spent
     * on an item viewed event.
     */
    private fun reportTimeSpent(
        startTimeElapsed: Long,
        section: Section,
        item: ItemWrapper<FeedItem>
    ) {
        val elapsedMillis = SystemClock.elapsedRealtime() - startTimeElapsed
        SectionViewUsageTracker.track(SectionTimeSpent(section.remoteId, elapsedMillis))
        val viewedEvent = UsageTracker.createEvent(
            UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item.item, null
        )
        viewedEvent[UsageEvent.CommonEventData.time_spent] = elapsedMillis
        viewedEvent.submit()
    }

    /**
     * Fallback passed to CustomTabsHelper.launch; it opens the item through the navigator as an
     * in-app view, and no usage filter is passed.
     */
    private fun openItemFromTab(
        item: ItemWrapper<FeedItem>,
        section: Section,
        activity: FlipboardActivity,
        shareW: Boolean,
        transitionView: View?,
        navFrom: String,
        context: Context,
        resolvedUri: Uri
    ) {
        FeedItemNavigator.openItem(
            item,
            section,
            null,
            activity,
            shareW,
            transitionView,
            navFrom
        )
    }

    fun openItemInCustomTab(
        item: ItemWrapper<FeedItem>,
        section: Section,
        activity: FlipboardActivity,
        shareW: Boolean,
        transitionView: View?,
        navFrom: String,
        filter: UsageEvent.Filter?
    ) {
        val shareIcon = createIconBitmap(activity, R.drawable.share_white)
        val session = activity.customTabsSession
        val builder = CustomTabsIntent.Builder(session)
            .setToolbarColor(activity.getColorCompat(R.color.chrome_non_primary_accent))
        // Start and exit animations are only set on phone layouts; other layouts keep the
        // browser's defaults.
        if (FlipboardManager.instance.isPhoneLayout) {
            builder.setStartAnimations(
                activity,
                R.anim.custom_tab_start_enter,
                R.anim.custom_tab_start_exit
            )
            builder.setExitAnimations(
                activity,
                R.anim.custom_tab_exit_enter,
                R.anim.custom_tab_exit_exit
            )
        }
        // The action button uses the share icon and the IntentShareActivity intent, with navFrom
        // fixed to "detail"; the share menu item shares item.url, while the comments item keeps
        // the caller's navFrom and filter.
        val customTabsIntent = builder
            .setActionButton(
                shareIcon,
                activity.getString(R.string.follow),
                createIntentSharePendingIntent(activity, item, section, "detail")
            )
            .addMenuItem(activity.getString(R.string.share), createSharePendingIntent(activity, item.url))
            .addMenuItem(
                activity.getString(R.string.item_action_comments),
                createCommentsPendingIntent(activity, section, item.item, navFrom, filter)
            )
            .setCloseButtonIcon(createIconBitmap(activity, R.drawable.back_button_black))
            .setSecondaryToolbarColor(activity.getColorCompat(R.color.chrome_non_primary_background))
            .build()
        val event = UsageTracker.createEvent(
            UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item.item, null
        )
        // target_id is the topic tag of the item's topic section link, or null when the item has
        // none.
        val tag = item.item.topicSectionLink?.topicTag
        event[UsageEvent.CommonEventData.target_id] = tag
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        // The filter is only set when one was given, so events without a filter carry no such
        // field.
        if (filter != null) {
            event[UsageEvent.CommonEventData.filter] = filter
        }
        event.submit(true)
        // Taken after the enter event is submitted; the callback closes over this start time, and
        // assigning onLeaveCallback replaces any callback stored by an earlier launch on the same
        // activity.
        val startTimeElapsed = SystemClock.elapsedRealtime()
        activity.onLeaveCallback = Runnable {
            reportTimeSpent(
                startTimeElapsed,
                section,
                item
            )
        }
        val referrer = ReferrerHelper.referrerForItem(item)
        // The tab opens sourceUrl when present and otherwise url; the referrer comes from the
        // item, and the trailing lambda is the in-app fallback.
        CustomTabsHelper.launch(
            activity,
            customTabsIntent,
            Uri.parse(item.sourceUrl ?: item.url),
            referrer
        ) { context, resolvedUri ->

            openItemFromTab(item, section, activity, shareW, transitionView, navFrom, context, resolvedUri)
        }
    }
}
