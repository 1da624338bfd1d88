/*
 * Sets up process-wide services when the app process starts and adjusts a few application-level
 * behaviours. attachBaseContext wraps the base context with a locale override read from the
 * "flipboard_settings" preferences, and onConfigurationChanged applies the override again.
 * onCreate runs networkConfigInitializationFunc, the theme, the install referrer and the tracking,
 * support, ad measurement and crash SDKs, in that order. It then registers a process lifecycle
 * observer that starts location updates when the app comes to the foreground and stops them when
 * it leaves. startActivity adds the new-task flag to every activity started from this context.
 */
package flipboard.app

import app.ads.OmidManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import util.BrowserLauncher
import core.BaseApplication
import app.config2.LocaleOverride
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.InstallReferrerTracker
import app.ads2.AdjustTracker
import app.ads2.AppLog
import app.ads2.CrashReporting
import app.ads2.HelpshiftManager
import app.ads2.LocalTopicPrompt
import app.ads2.ThemeManager
import util.logNonFatal

class FlipboardApplication : BaseApplication() {

    /**
     * Adapts logNonFatal to the (Throwable, String?) callback type that OmidManager.activate
     * takes, so ad measurement errors are reported as non-fatal logs.
     */
    private object ExceptionLogger : (Throwable, String?) -> Unit {
        override fun invoke(exception: Throwable, message: String?) {
            logNonFatal(exception, message)
        }
    }

    /**
     * Must be assigned before onCreate runs; the lateinit read in onCreate throws
     * UninitializedPropertyAccessException otherwise.
     */
    lateinit var networkConfigInitializationFunc: (Application) -> Unit

    /**
     * Attached to ProcessLifecycleOwner, so these callbacks follow the whole app entering and
     * leaving the foreground, not any single activity.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            LocalTopicPrompt.resetRevokedPermission(this@FlipboardApplication)
            LocalTopicPrompt.startLocationUpdates(this@FlipboardApplication)
        }

        override fun onStop(owner: LifecycleOwner) {
            LocalTopicPrompt.stopLocationUpdates(this@FlipboardApplication)
        }
    }

    override fun attachBaseContext(base: Context) {
        // Preferences are read through the raw base context because this Application has no base
        // context of its own until super.attachBaseContext returns.
        val prefs = base.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        super.attachBaseContext(LocaleOverride.applyLocaleOverride(base, prefs))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleOverride.applyLocaleOverride(this, GlobalPrefs.getGlobalSharedPrefs())
        // Display metrics are refreshed after each configuration change so BrowserLauncher sees
        // the current screen size and density.
        BrowserLauncher.displayMetrics = resources.displayMetrics
    }

    override fun onCreate() {
        // Set before super.onCreate(), so BaseApplication's startup already sees the flag cleared.
        BrowserLauncher.isRestricted = false

        super.onCreate()
        // Runs before any SDK below is initialised, so their first requests go through the
        // configured network stack.
        networkConfigInitializationFunc(this)
        ThemeManager.applyDayNightMode()

        InstallReferrerTracker.fetchInstallReferrer(this)

        AdjustTracker.initialize(
            application = this,
            token = "YOUR_ADJUST_APP_TOKEN"
        )
        HelpshiftManager.init(this)
        OmidManager.activate(this, FlipboardManager.instance.versionName, false, ExceptionLogger)
        CrashReporting.start(this, "YOUR_CRASH_REPORTING_APP_ID")

        // Registered after every service above has been set up.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    override fun startActivity(intent: Intent) {
        if (AppLog.MAIN.isEnabled()) {
            Log.w(
                    AppLog.TAG,
                    "Starting Activity from Application context, we probably don't want this. Adding FLAG_ACTIVITY_NEW_TASK so we don't crash",
                    IllegalArgumentException("Activity started from application context")
            )
        }

        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws
        // on Android, so the flag is added unconditionally, whether or not the warning was logged.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        super.startActivity(intent)
    }

    /**
     * lateinit: reading it before it is assigned throws.
     */
    lateinit var flipboardManager: FlipboardManager

}
