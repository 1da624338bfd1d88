/*
 * On a tapped action row, logs a trademark report for the item in its section. It then opens the
 * trademark page, whose URL comes from the app settings, in a web view titled with the trademark
 * string.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import resources.R.string as StringRes
import app.ads2.ActionListItemHolder
import app.ads2.Navigator

private class TrademarkReportCallback(
        private val item: FeedItem,
        private val section: Section,
        private val origin: String,
        private val ff: UsageEvent.Filter,
        private val activity: FlipboardActivity,
) : (ActionListItemHolder) -> Unit {

    override fun invoke(p1: ActionListItemHolder) = reportTrademark(p1)

    fun reportTrademark(holder: ActionListItemHolder) {
        // The report is logged before navigation, under the reason key infringe_ip with the given
        // origin and filter.
        FeedItemActions.logReportStatic(item, section, true, "infringe_ip", origin, ff)
        Navigator.openWebView(activity, activity.getString(StringRes.trademark_title), FlipboardSettings.instance.trademarkUrl, origin)
    }
}
