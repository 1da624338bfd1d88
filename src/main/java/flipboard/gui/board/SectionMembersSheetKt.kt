/*
 * Logs taps on section screens and opens a bottom sheet listing a section's contributors.
 * showMembersSheet shows the sheet, disables the activity's navigation and leaves dismissal
 * handling to the activity's dismissSheet. It then submits a fast-switcher tap and a
 * view-all-members click event.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageTracker
import app.community.GroupContributorsView

private fun logSwitcherTap(section: Section) {
    UsageTracker.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section).submit()
}

fun logEditTap(section: Section, navFrom: String, topics: List<TopicInfo>? = null) {
    val logTap = UsageTracker.createEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.tap_edit, section)
    logTap.set(UsageEvent.CommonEventData.nav_from, navFrom)
    // With topics, target_id holds their remote ids joined by commas, so ids a and b give "a,b".
    // When topics is null, target_id is not set.
    topics?.joinToString(",") { topic ->
        topic.remoteid
    }?.let {
        logTap.set(UsageEvent.CommonEventData.target_id, it)
    }
    logTap.submit()
}

fun showMembersSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
    val bottomSheet = activity.bottomSheetLayout
    // The sheet peeks at two thirds of the layout's height; for example, a 1200 px layout peeks at
    // 800 px.
    bottomSheet.peekSheetTranslation = bottomSheet.getHeight() * 2f / 3f
    bottomSheet.showWithSheetView(GroupContributorsView(activity, section).contentView)
    bottomSheet.addOnSheetDismissedListener { activity.dismissSheet() }
    activity.setNavigationEnabled(false, false)
    logSwitcherTap(section)
    val usageTracker = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
    usageTracker.set(UsageEvent.CommonEventData.method, "view_all_members")
    usageTracker.set(UsageEvent.CommonEventData.type, section.feedType)
    usageTracker.set(UsageEvent.CommonEventData.section_id, section.remoteId)
    usageTracker.set(UsageEvent.CommonEventData.nav_from, navFrom)
    usageTracker.submit()
}
