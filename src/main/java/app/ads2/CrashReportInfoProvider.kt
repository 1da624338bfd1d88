/*
 * Adds one plain-text attachment to each App Center crash report. The attachment holds the app
 * version, system and display summaries, stored crash info and the current user's info, all read
 * from the FlipboardManager singleton. The Crashes listener calls getErrorAttachments when it
 * sends a report.
 */
package app.ads2

import flipboard.service.FlipboardManager
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport as ReportData

class CrashReportInfoProvider() :AbstractCrashesListener() {
    override fun getErrorAttachments(report: ReportData): Iterable<ErrorAttachmentLog> {
        val flipboardManager = FlipboardManager.instance
        val user = flipboardManager.user
        val info = StringBuilder()
            .append("Additional Info: \n\n")
            .append("appVersion: ").append(flipboardManager.flapClient.appVersion).append('\n')
            .append("systemInfo: ").append(flipboardManager.systemInfoSummary).append('\n')
            .append("displayInfo: ").append(flipboardManager.displayMetricsSummary).append("\n\n")
            .append("crashInfo: ").append(flipboardManager.crashInfo).append("\n\n")
            .append("userInfo: ").append(user.userInfo)
            .toString()
        // Returns a single-element list, so every report carries exactly one file, named
        // additional_info.txt.
        return listOf(ErrorAttachmentLog.attachmentWithText(info, "additional_info.txt"))
    }
}
