/*
 * Entry point for crash reporting that forwards straight to AppCenterStarter.start.
 */
package app.ads2

import android.app.Application

object CrashReporting {
    @JvmStatic
    fun start(application: Application, appSecret: String) {
        AppCenterStarter.start(application, appSecret)
    }
}
