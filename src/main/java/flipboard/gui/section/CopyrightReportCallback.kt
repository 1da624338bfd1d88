package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import resources.R.string as StringRes
import app.ads2.ActionListItemHolder
import app.ads2.Navigator

private class CopyrightReportCallback(
        private val item: FeedItem,
        private val section: Section,
        private val origin: String,
        private val ff: UsageEvent.Filter,
        private val activity: FlipboardActivity,
) : (ActionListItemHolder) -> Unit {

    override fun invoke(p1: ActionListItemHolder) = reportCopyright(p1)

    fun reportCopyright(holder: ActionListItemHolder) {
        // The report is logged before navigation, under the reason key infringe_copyright with the
        // given origin and filter.
        FeedItemActions.logReportStatic(item, section, true, "infringe_copyright", origin, ff)
        Navigator.openWebView(activity, activity.getString(StringRes.copyright_title), FlipboardSettings.instance.copyrightUrl, origin)
    }
}
