/*
 * Holds the preference key for a pending sign-up and clears it.
 */
package app.ads2

import flipboard.service.FlipboardManager

/**
 * State of an unfinished sign-up, kept over restarts so the account screens can pick it up again.
 */
object SignupFlow {
    /** Set while an account was created but its details (name, avatar...) are still to be given. */
    const val PREF_PENDING_ACCOUNT_DETAILS = "pref_pending_account_details"

    /** Forgets the unfinished sign-up, once first launch is over. */
    @JvmStatic
    fun clearSignupFlowState() {
        // apply writes the removal to disk in the background, while the in-memory preferences
        // change at once.
        FlipboardManager.instance.sharedPreferences2.edit()
            .remove(PREF_PENDING_ACCOUNT_DETAILS)
            .apply()
    }
}
