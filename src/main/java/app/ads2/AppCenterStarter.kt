/*
 * Starts App Center with only the Crashes service, and installs a CrashReportInfoProvider as the
 * crash listener before the start call.
 */
package app.ads2

import android.app.Application
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.AppCenter as ServiceStarter

object AppCenterStarter {
    @JvmStatic
    fun start(application: Application, appSecret: String) {
        Crashes.setListener(CrashReportInfoProvider())
        ServiceStarter.start(application, appSecret, Crashes::class.java)
    }
}
