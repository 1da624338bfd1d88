package app.ads2

import flipboard.service.FlipboardManager

/**
 * Whether the person using the app already has an account.
 */
object AccountState {
    /** True once a user is signed in; the signed-out (new) user gives false. */
    @JvmStatic
    fun isExistingUser(): Boolean = FlipboardManager.instance.user.isLoggedIn
}
