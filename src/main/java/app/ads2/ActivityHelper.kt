/*
 * Creates and submits the usage events of the first-launch and sign-in screens, checks
 * connectivity, and logs screen resumes to the analytics logger. Each tracking call builds a fresh
 * UsageEvent, sets its fields and submits it at once; createUsageEvent leaves submitting to the
 * caller.
 */
package app.ads2

import android.content.Context
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Helpers shared by the first-launch and sign-in screens.
 */
object ActivityHelper {
    /** A new event of [action] about the board screens (category general); the caller submits it. */
    @JvmStatic
    fun createUsageEvent(action: UsageEvent.EventAction): UsageEvent =
        UsageEvent.create(action, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "board_creator")

    /** Whether the device has no network connection that is up. */
    @JvmStatic
    fun isOffline(context: Context): Boolean = !FlipboardManager.instance.networkManager.isConnected()

    /**
     * Logs that a sign-in with [signInMethod] was started from [navFrom]. Outside the first launch
     * the event goes to the general category.
     */
    @JvmStatic
    fun trackSignInStarted(
        inFirstLaunch: Boolean,
        category: UsageEvent.EventCategory,
        navFrom: String?,
        signInMethod: SignIn.SignInMethod
    ) {
        // The passed category is used only during first launch: a first-launch sign-in keeps it,
        // while one started elsewhere is filed under general.
        val event = UsageEvent.create(
            UsageEvent.EventAction.tap_action,
            if (inFirstLaunch) category else UsageEvent.EventCategory.general
        )
        event.set(UsageEvent.CommonEventData.type, "signin_start")
        event.set(UsageEvent.CommonEventData.method, signInMethod.name)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }

    /**
     * Reports milestone [eventNumber] of the install funnel (3: the user finished first launch or
     * signed in) once per install, as an install-attribution usage event.
     */
    @JvmStatic
    fun sendEvent(eventNumber: Int) {
        val prefs = FlipboardManager.instance.sharedPreferences
        val key = "funnel_event_sent_$eventNumber"
        // A flag per number, such as funnel_event_sent_3, makes each milestone fire once per
        // install; it is written before the event is submitted, so a later call skips the
        // milestone however this submit ends.
        if (prefs.getBoolean(key, false)) return
        prefs.edit().putBoolean(key, true).apply()
        val event = UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.type, "event_$eventNumber")
        event.submit()
    }

    /**
     * Records that [activity] came to the front: the screen name is logged to analytics, so the
     * screens a user passes through during the first launch can be followed.
     */
    @JvmStatic
    fun trackResume(activity: android.app.Activity) {
        val params = android.os.Bundle()
        // The simple class name is logged, such as AccountLoginActivity, without the package path.
        params.putString("screen_name", activity.javaClass.simpleName)
        FlipboardManager.instance.analytics.logEvent("screen_resume", params)
    }
}
