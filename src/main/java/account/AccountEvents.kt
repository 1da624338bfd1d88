/*
 * Lets the login screens announce finished logins to any subscriber through one shared message
 * bus, and reads the pending-details flag and hands the end of first launch to FlipboardManager.
 * Subscribers to loginEvents tell new accounts from existing ones by the event's subclass.
 */
package account

import app.events.MessageBus
import flipboard.service.FlipboardManager

/**
 * Account events shared between the login screens and the rest of the app.
 */
object AccountEvents {
    /** The logins finished on the account login screen, new accounts and existing ones. */
    @JvmStatic
    val loginEvents: MessageBus<LoginEvent> = MessageBus()

    /**
     * Whether an account was created whose details (name, username, bio) are still to be filled
     * in; the login screen then opens on its details page.
     */
    @JvmStatic
    fun hasPendingAccountDetails(): Boolean =
        FlipboardManager.instance.sharedPreferences.getBoolean("pref_pending_account_details", false)

    /** The first launch ends with the account: the app starts at home from now on. */
    @JvmStatic
    fun completeFirstLaunch() {
        FlipboardManager.instance.onFirstLaunchDone()
    }
}
