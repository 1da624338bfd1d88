/*
 * Receives crashes from the uncaught-exception handler. It adds a breadcrumb when crash info
 * exists, logs the crash, sets custom keys and records the exception with Crashlytics.
 */
package crash

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.service.FlipboardManager

/**
 * Reports crashes of the app: the uncaught-exception handler hands each crash here before the
 * process goes down.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"

    /**
     * Logs the crash with the thread it happened on and the app's recent breadcrumbs, and hands it
     * to the crash-reporting service. The thread name and the breadcrumbs go with the report as
     * custom keys.
     */
    @JvmStatic
    fun handleUncaughtException(thread: Thread, throwable: Throwable) {
        // getInstanceOrNull lets a crash that happens before the manager exists still be reported,
        // just without crash info.
        val crashInfo = FlipboardManager.getInstanceOrNull()?.crashInfo
        // Added before the info is turned into a string, so the report's crash_info includes this
        // crash.
        crashInfo?.breadcrumbs?.add("crash on thread ${thread.name}: $throwable")
        Log.e(TAG, "uncaught exception on thread ${thread.name}", throwable)
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCustomKey("crash_thread", thread.name)
        if (crashInfo != null) {
            crashlytics.setCustomKey("crash_info", crashInfo.toString())
        }
        // Recorded last, after the custom keys, so they are set when the exception is recorded.
        crashlytics.recordException(throwable)
    }
}
