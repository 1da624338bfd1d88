/*
 * Shows a one-time reader tooltip, gated by a remote config flag and a stored reader_view_visited
 * preference. showReaderEdu checks that gate and posts the tooltip to the anchor view. Showing the
 * tooltip sets the preference, so later calls do nothing. isReaderEnabled separately reports
 * whether the reader is on and the default locale is not blacklisted.
 */
package app.ads2

import android.content.Context
import android.view.View
import androidx.core.content.edit
import app.res.R.string as StringRes
import flipboard.gui.ReaderTooltipPopup
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardSettings
import flipboard.service.getGlobalSharedPrefs
import java.util.Locale

object ReaderEducation {
    private fun shouldShowReaderEdu() = ConfigSettingStore.getSetting().readerEduEnabled
            && !getGlobalSharedPrefs().getBoolean(
        "reader_view_visited",
        false
    )
    /**
     * The check compares the full locale string, such as en_US, so a blacklist entry of en alone
     * would not match it.
     */
    @JvmStatic
    val isReaderEnabled: Boolean
        get() = FlipboardSettings.instance.readerEnabled
                && !FlipboardSettings.instance.readerLocaleBlacklist.contains(Locale.getDefault().toString())
    private fun showReaderTooltip(context: Context, anchorView: View) {
        ReaderTooltipPopup(
            context,
            anchorView,
            ReaderTooltipPopup.Orientation.VERTICAL,
            textRes = StringRes.reader_edu_tooltip,
            showArrow = true,
            onClick = PopupDismisser
        ).apply {
            isOutsideTouchable = true
            isAutoDismiss = true
        }.show()

        // Remember that the reader education has been shown
        getGlobalSharedPrefs().edit {
            putBoolean("reader_view_visited", true)
        }
    }

    fun showReaderEdu(context: Context, anchorView: View) {
        // Show reader education conditionally, posted to the anchor view's message queue
        if (shouldShowReaderEdu()) {
            anchorView.post {
                showReaderTooltip(context, anchorView)
            }
        }
    }
}
