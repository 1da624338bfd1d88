/*
 * Answers every credential request immediately and synchronously: no password is ever found,
 * saving completes without storing anything, and no activity result is claimed. It keeps no state
 * beyond the activity it was built with.
 */
package signin

import android.app.Activity
import android.content.Intent

/**
 * Stand-in for the Smart Lock for Passwords credential store (Google Play services), which is a
 * sign-in service that can't run here: it reports "not available" by answering every request
 * at once as if nothing is saved, so the screens around it carry on.
 */
class SmartLockSignInHandler(private val activity: Activity) {

    /**
     * Asks whether a credential is saved under [accountName]. Answers false (no saved credential
     * keyed by screen name) since no credential store is available.
     */
    fun checkSavedPassword(accountName: String, callback: (Boolean) -> Unit) {
        // Always false, delivered before this method returns.
        callback(false)
    }

    /**
     * Saves [password] for [accountName]. With no credential store nothing is saved and
     * [onDone] runs at once.
     */
    fun updateCredentials(activity: Activity, accountName: String?, password: String, requestCode: Int, onDone: () -> Unit) {
        // Nothing from accountName, password or requestCode is kept; only the completion runs.
        onDone()
    }

    /** No request is ever started, so no result belongs to this handler. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
