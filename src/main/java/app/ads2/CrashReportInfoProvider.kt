package app.ads2

import flipboard.service.FlipboardManager
import nf.a_2
import of.b_2
import qf.a_2 as ReportData

class CrashReportInfoProvider() :a_2() {
    /**
     * Returns a one-element list built from the info text and the name additional_info.txt.
     */
    override fun b(report: ReportData): Iterable<b_2> {
        val flipboardManager = FlipboardManager.instance
        val user = flipboardManager.user
        // Fixed order: app version, system, display, crash, then user info, with blank lines
        // between groups.
        val info = StringBuilder()
            .append("Additional Info: \n\n")
            .append("appVersion: ").append(flipboardManager.flapClient.appVersion).append('\n')
            .append("systemInfo: ").append(flipboardManager.systemInfoSummary).append('\n')
            .append("displayInfo: ").append(flipboardManager.displayMetricsSummary).append("\n\n")
            .append("crashInfo: ").append(flipboardManager.crashInfo).append("\n\n")
            .append("userInfo: ").append(user.userInfo)
            .toString()
        return listOf(b_2.p(info, "additional_info.txt"))
    }
}
