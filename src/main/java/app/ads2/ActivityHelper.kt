package app.ads2

import android.content.Context
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Helpers shared by the first-launch and sign-in screens.
 */
object ActivityHelper {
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
        if (prefs.getBoolean(key, false)) return
        prefs.edit().putBoolean(key, true).apply()
        val event = UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.type, "event_$eventNumber")
        event.submit()
    }
}
