/*
 * Reports usage events for the login screen and keeps the sign-in method picked last in one
 * in-memory field shared by all calls. The calls are meant to come in order: trackLoginEnter
 * clears the remembered method, trackSignInMethodSelected sets it, and trackLoginExit falls back
 * to it when no method is passed. Every event's category goes through categoryFor, so the caller's
 * category is used only during the first launch. A successful exit also saves the method's name in
 * the app's shared preferences.
 */
package util

import android.content.Context
import app.ads2.ActivityHelper
import app.ads2.SignIn
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of the account login screen: entering and leaving its pages and picking a sign-in
 * method. Outside the first launch the events go to the general category.
 */
object LoginUsageTracker {

    /** The sign-in method picked last on the login screen, reported with later page events. */
    private var lastMethod: SignIn.SignInMethod? = null

    /**
     * For example, category signup with inFirstLaunch false gives general, and with inFirstLaunch
     * true stays signup.
     */
    private fun categoryFor(inFirstLaunch: Boolean, category: UsageEvent.EventCategory): UsageEvent.EventCategory =
        if (inFirstLaunch) category else UsageEvent.EventCategory.general

    /** Whether the device has no network connection that is up. */
    @JvmStatic
    fun isOffline(context: Context): Boolean = ActivityHelper.isOffline(context)

    /** The sign-in method picked last ("unknown" before one was picked). */
    @JvmStatic
    fun lastSignInMethod(): String = lastMethod?.name ?: UsageEvent.MethodEventData.unknown.name

    /** Logs that the login screen opened on [pageUsageName], reached from [navFrom]. */
    @JvmStatic
    fun trackLoginEnter(inFirstLaunch: Boolean, pageUsageName: String, navFrom: String?, category: UsageEvent.EventCategory) {
        // Cleared on each entry so a method picked during an earlier visit is not reported when
        // this visit ends.
        lastMethod = null
        UsageEvent.create(UsageEvent.EventAction.enter, categoryFor(inFirstLaunch, category))
            .set(UsageEvent.CommonEventData.type, pageUsageName)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /** Logs that the user picked [signInMethod] on the login screen, and remembers it. */
    @JvmStatic
    fun trackSignInMethodSelected(
        inFirstLaunch: Boolean,
        category: UsageEvent.EventCategory,
        navFrom: String?,
        signInMethod: SignIn.SignInMethod
    ) {
        // Remembered so that trackLoginExit and lastSignInMethod can report it when a later caller
        // has no method at hand.
        lastMethod = signInMethod
        ActivityHelper.trackSignInStarted(inFirstLaunch, category, navFrom, signInMethod)
    }

    /**
     * Logs that the user left the login screen from [pageUsageName]: [success] 1 after a login or
     * a new account with [signInMethod] ([isExistingUser] tells which), 0 when they gave up. A
     * credential from the saved-credential store is reported as such.
     */
    @JvmStatic
    fun trackLoginExit(
        inFirstLaunch: Boolean,
        category: UsageEvent.EventCategory,
        pageUsageName: String,
        navFrom: String?,
        signInMethod: SignIn.SignInMethod?,
        isExistingUser: Boolean,
        credential: SignIn.Credential?,
        success: Int
    ) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, categoryFor(inFirstLaunch, category))
            .set(UsageEvent.CommonEventData.type, pageUsageName)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
        // Only a successful exit carries the user kind, the method and the source; an exit with
        // success 0 reports just the page, origin and result.
        if (success == 1) {
            event.set(
                UsageEvent.CommonEventData.method,
                if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
            )
            // A passed method wins over the remembered one; when both are null the target id is
            // set to null.
            event.set(UsageEvent.CommonEventData.target_id, (signInMethod ?: lastMethod)?.name)
            // The source tag is added only when the credential reports that it came from the
            // saved-credential store.
            if (credential != null && credential.fromSmartLock) {
                event.set(UsageEvent.CommonEventData.source, "smart_lock")
            }
        }
        // The event is submitted before the preference is written, so the event is still sent if
        // that write fails.
        event.submit()
        if (success == 1) {
            // The stored name uses the same fallback as the target id, so the event and the
            // preference name the same method.
            FlipboardManager.instance.sharedPreferences.edit()
                .putString("pref_last_sign_in_method", (signInMethod ?: lastMethod)?.name)
                .apply()
        }
    }
}
