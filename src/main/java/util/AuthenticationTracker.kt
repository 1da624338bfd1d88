package util

import android.os.Bundle
import app.ads2.ActivityHelper
import flipboard.service.FlipboardManager

/**
 * Reports that a user authenticated: a login to an existing account or a new account.
 */
object AuthenticationTracker {
    /**
     * Logs the authentication to analytics ("login" for an existing account, "sign_up" for a new
     * one); a new account also counts as the install funnel's sign-in milestone.
     */
    @JvmStatic
    fun onAuthenticated(isExistingUser: Boolean) {
        val params = Bundle()
        params.putString("method", "flipboard")
        FlipboardManager.instance.analytics.logEvent(if (isExistingUser) "login" else "sign_up", params)
        if (!isExistingUser) {
            ActivityHelper.sendEvent(3)
        }
    }
}
