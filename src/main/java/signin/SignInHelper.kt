/*
 * Wraps a SmartLockSignInHandler for the account verification steps. Email checks always report
 * false, synchronously, while password saving and activity results go straight to the handler.
 */
package signin

import android.app.Activity
import android.content.Intent

/**
 * Stand-in for the Google account verification steps (re-confirming the email on the Google
 * account and saving the new password with Smart Lock), a sign-in service that can't run here.
 * It answers "not available": email verification reports false, so callers finish without
 * the further steps.
 */
class SignInHelper(private val activity: Activity) {

    /**
     * Built with the constructor's activity, but verifyPassword passes its own activity argument
     * on.
     */
    private val smartLock = SmartLockSignInHandler(activity)

    /** Reports whether [email] could be confirmed with the sign-in service: never, here. */
    fun verifyEmail(email: String, callback: (Boolean) -> Unit) {
        // Called synchronously with false, so callers always take the branch without verification.
        callback(false)
    }

    /**
     * Stores [password] for [email] through Smart Lock, then runs [onDone]; [requestCode]
     * identifies the credential request.
     */
    fun verifyPassword(activity: Activity, email: String, password: String, requestCode: Int, onDone: () -> Unit) {
        // The handler calls onDone at once, so onDone runs before this method returns.
        smartLock.updateCredentials(activity, email, password, requestCode, onDone)
    }

    /** Passes activity results on to the credential store. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        smartLock.handleActivityResult(requestCode, resultCode, data)
}
