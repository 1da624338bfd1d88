/*
 * Records viewed feed items into the view-history database and drives the education tooltips and
 * the clear-history dialog around it. Three boolean shared preferences tie this together:
 * inserting an item sets the has-items flag, clearing resets it, and the two seen flags gate the
 * tooltips. The home tooltip is only eligible while the general one still is. Tooltips use a local
 * Tooltip when the user-comms setting is disabled and UserCommsManager otherwise. The object also
 * maps feed items to keys, labels and publisher names, and resolves the synthetic view-history
 * section.
 */
package app.feed.holder

import android.content.Context
import android.content.DialogInterface
import android.view.View
import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import extensions.getColorCompat
import app.feed.video.Attributed
import app.feed.video.BaseVideo
import app.feed.video.ValidItem
import feed.ValidPost
import feed.ValidSectionItem
import feed.ValidTopic
import flipboard.gui.Tooltip
import flipboard.gui.section.SectionNavigator
import flipboard.history.ViewHistoryDatabase
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getSetting
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.ads2.ActivityContextHelper
import app.ads2.UserCommsManager

object ViewHistoryHelper {
    private const val showEduPrefKey: String = "view_history_edu_seen"
    private const val showHomeEduPrefKey: String = "view_history_home_edu_seen"
    private const val hasItemsPrefKey: String = "view_history_has_items"


    /**
     * Runs off the caller on GlobalScope. When fromFeedItem yields null, nothing is inserted and
     * the has-items flag is left as it was, so only a real insert can make the tooltips eligible.
     */
    @JvmStatic
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        GlobalScope.launch {
            ViewHistoryEntity.fromFeedItem(item)?.let {
                ViewHistoryDatabase.instance.dao.insert(it)
                globalSharedPrefs.edit().putBoolean(hasItemsPrefKey, true).apply()
            }
        }
    }

    private fun shouldShowEdu(): Boolean {
        // don't show if edu is explicitly seen or if there are no history items
        return !globalSharedPrefs.getBoolean(showEduPrefKey, false)
                && globalSharedPrefs.getBoolean(hasItemsPrefKey, false)
    }

    private fun shouldShowHomeEdu(): Boolean {
        // only show home edu while the history edu is still pending and home edu hasn't been seen
        return shouldShowEdu() && !globalSharedPrefs.getBoolean(showHomeEduPrefKey, false)
    }

    /**
     * Shared by both local tooltip paths. The close handler always marks the home tooltip seen,
     * whichever tooltip was shown, and logs an exit event with the same item type as the enter
     * event.
     */
    private fun showTooltip(anchorView: View, description: Int, itemType: UsageEvent.ItemType) {
        val context = anchorView.context
        var tooltipShownAtTime: Long? = null
        // Building and showing happen in a posted runnable, so this method returns before the
        // tooltip appears, and any state a caller writes right afterward is written first.
        anchorView.post {
            Tooltip(
                context = context,
                anchor = anchorView,
                orientation = Tooltip.Orientation.VERTICAL,
                closeOnClick = true,
                color = context.getColorCompat(android.R.color.transparent),
                description = description,
                showShadow = true,
                closeDelegate = {
                    markHomeEduSeen()
                    val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                    exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
                    exitEvent.set(UsageEvent.CommonEventData.item_type, itemType)
                    tooltipShownAtTime?.let {
                        // time_spent is only set once the show time was recorded; for example,
                        // shown at 1000 ms and closed at 4500 ms gives 3500.
                        exitEvent.set(
                            UsageEvent.CommonEventData.time_spent,
                            System.currentTimeMillis() - it
                        )
                    }
                    exitEvent.submit(false)
                },
            ).apply {
                isOutsideTouchable = true
                setDismissible(true)
                show()
                // Remember when the tooltip was shown for the exit event's time spent
                tooltipShownAtTime = System.currentTimeMillis()
                val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
                enterEvent.set(UsageEvent.CommonEventData.item_type, itemType)
                enterEvent.submit(false)
            }
        }
    }

    private fun markHomeEduSeen() {
        globalSharedPrefs.edit().putBoolean(showHomeEduPrefKey, true).apply()
    }

    private fun markEduSeen() {
        globalSharedPrefs.edit().putBoolean(showEduPrefKey, true).apply()
    }

    /**
     * Returns true whenever the home tooltip is eligible and a tooltip was requested, not whether
     * one was actually displayed; false means nothing was attempted.
     */
    fun showProfileTabTooltip(anchorView: View): Boolean {
        if (!shouldShowHomeEdu()) return false

        if (getSetting().disableUserCommsApi) {
            showTooltip(
                anchorView = anchorView,
                description = R.string.history_profile_tab_tooltip_text,
                itemType = UsageEvent.ItemType.history_profile_tab_tooltip,
            )
        } else {
            UserCommsManager.showCommsTooltip(
                activity = ActivityContextHelper.getActivity(anchorView),
                baseType = "history_profile_tab_tooltip",
                anchor = anchorView,
                onError = {
                    globalSharedPrefs.edit()
                        .apply {
                            // Removing the keys rather than writing false lets getBoolean fall
                            // back to its default of false, so both tooltips can be offered again
                            // after a failed comms request.
                            remove(showEduPrefKey)
                            remove(showHomeEduPrefKey)
                        }
                        .apply()
                },
                onExit = {
                    markHomeEduSeen()
                },
            )
        }
        return true
    }

    /**
     * In the local path the edu is marked seen right after the tooltip is posted, which also turns
     * off the home tooltip through shouldShowHomeEdu; in the comms path this waits for onExit.
     */
    fun showHistoryTooltip(anchorView: View) {
        if (!shouldShowEdu()) return

        if (getSetting().disableUserCommsApi) {
            showTooltip(
                anchorView = anchorView,
                description = R.string.history_tooltip_text,
                itemType = UsageEvent.ItemType.history_tooltip
            )
            markEduSeen()
        } else {
            UserCommsManager.showCommsTooltip(
                activity = ActivityContextHelper.getActivity(anchorView),
                baseType = "history_tooltip",
                anchor = anchorView,
                onError = {
                    globalSharedPrefs.edit()
                        .apply {
                            remove(showEduPrefKey)
                            remove(showHomeEduPrefKey)
                        }
                        .apply()
                },
                onExit = {
                    markEduSeen()
                },
            )
        }
    }

    /**
     * The caller's callback runs first on the current thread, while clearing the database and
     * resetting the has-items flag are handed to the IO thread, so the flag stays true until that
     * work finishes.
     */
    private fun onClearConfirmed(
        onClearCallback: () -> Unit,
        historyDatabase: ViewHistoryDatabase,
        dialog: DialogInterface,
        id: Int
    ) {
        onClearCallback()
        FlipboardManager.instance.runOnIoThreadWithResult {
            historyDatabase.clearHistory()
            globalSharedPrefs.edit().putBoolean(hasItemsPrefKey, false).apply()
        }
        val confirmEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        confirmEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history_confirmed)
        confirmEvent.set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        confirmEvent.submit()
    }

    fun showClearHistoryDialog(
        context: Context,
        historyDatabase: ViewHistoryDatabase,
        onClearCallback: () -> Unit
    ) {
        // Logs the tap as soon as the dialog is requested, whether or not the user goes on to
        // confirm; confirmation logs its own event in onClearConfirmed.
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history)
        event.set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        event.submit()
        // Cancel has no listener, so it only dismisses the dialog.
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.clear_view_history_title)
            .setMessage(R.string.clear_view_history_message)
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.clear_button) { dialogInterface, id ->
                onClearConfirmed(onClearCallback, historyDatabase, dialogInterface, id)
            }.show()
    }

    /**
     * A section item whose link carries a section id is keyed by that id, so two items linking the
     * same section share one key. Any other item, or a link without an id, falls back to itemId.
     */
    fun getItemKey(validItem: ValidItem<FeedItem>): String {
        if (validItem is ValidSectionItem) {
            validItem.sectionLink?.sectionId?.let {
                return it
            }
        }
        return validItem.itemId
    }

    /**
     * Returns a human-readable name/label for a given [ValidItem].
     */
    fun getItemLabel(validItem: ValidItem<FeedItem>): String? {
        // Types other than posts, topics and videos have no label and give null.
        return when (validItem) {
            is ValidPost -> validItem.title
            is ValidTopic -> validItem.name
            is BaseVideo<*> -> validItem.title
            else -> null
        }
    }

    /**
     * Returns the publisher name of a given [ValidItem]: its author's, or null when it has none.
     */
    fun getPublisherName(validItem: ValidItem<FeedItem>): String? = (validItem as? Attributed)?.authorName

    /**
     * Calls fromSidebar with the synthetic view-history id and the localized title, then returns
     * whatever the current user's sectionById yields for that same id.
     */
    fun getViewHistorySection(context: Context): Section {
        SectionNavigator.fromSidebar(
            "flipboard/synthetic/view_history",
            null,
            context.getString(R.string.view_history_section_title),
            null,
        )
        return FlipboardManager.instance.user.sectionById("flipboard/synthetic/view_history")
    }
}
