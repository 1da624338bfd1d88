/*
 * Base class for sign-in providers that holds a map of pending credential request codes and a
 * pending account email. requestCredential and saveCredential first clear any handler stored under
 * the codes they are given. They then answer their callbacks synchronously, before returning. A
 * subclass passes activity results to handleCoreActivityResult, which checks them against that map
 * first. signInWithEmail stores the email and then calls the subclass's startSignIn with the host
 * activity.
 */
package signin

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.ads2.SignIn

/**
 * Saved-credential part of a sign-in provider: asks the device's credential store for a saved
 * email sign-in (or a hint for the email page) and offers to save one after signing in.
 *
 * No credential store is reachable here (it is part of Play services), so a request for saved
 * credentials answers with no hint and saving finishes at once without storing anything. The
 * request codes handed in are remembered until their result arrives, so a result for one of them
 * is always consumed here and never reaches the provider's own sign-in handling.
 */
abstract class CoreActionType(protected val hostActivity: FragmentActivity) {

    /** Receives the outcome of [requestCredential]. */
    interface CredentialResultListener {
        /** A saved credential was picked: sign in with it at once. */
        fun onCredentialRetrieved(userCredential: SignIn.Credential)

        /** Only a hint (or nothing) was found: show the email page, prefilled from the hint. */
        fun onHintRetrieved(credential: SignIn.Credential?)

        /** The user dismissed the credential picker. */
        fun onCancelled(signInMethod: SignIn.SignInMethod)
    }

    /** Request codes of credential requests still waiting for their activity result. */
    private val pendingRequests = HashMap<Int, (Int, Intent?) -> Unit>()

    /** The email the next sign-in should be started for, set by [signInWithEmail]. */
    protected var pendingAccountEmail: String? = null

    /** Starts the provider's own sign-in flow. */
    abstract fun startSignIn(activity: Activity)

    /**
     * Looks for a saved credential, then for a sign-in hint. With no credential store, the listener
     * is told at once that there is no hint, so the caller shows an empty email page.
     */
    fun requestCredential(
        activity: Activity,
        retrieveCredentialRequestCode: Int,
        signInHintsRequestCode: Int,
        listener: CredentialResultListener
    ) {
        // Drops any handler still kept for these codes, so a late result with either code is no
        // longer consumed here.
        pendingRequests.remove(retrieveCredentialRequestCode)
        pendingRequests.remove(signInHintsRequestCode)
        // Reported synchronously, before this method returns, so callers must be ready to show the
        // email page from inside the call.
        listener.onHintRetrieved(null)
    }

    /**
     * Offers to save the email and password of a successful sign-in. With no credential store
     * there is nothing to save to, so [onCredentialSaveComplete] runs at once.
     */
    fun saveCredential(
        activity: Activity,
        email: String,
        password: String,
        requestCode: Int,
        onCredentialSaveComplete: () -> Unit
    ) {
        // Forgets any handler under this code before finishing, as requestCredential does.
        pendingRequests.remove(requestCode)
        // Runs on the caller's thread, before saveCredential returns.
        onCredentialSaveComplete()
    }

    /**
     * Removes the saved credential of [email]. With no credential store nothing was saved, so
     * there is nothing to remove; a pending save for it is dropped.
     */
    fun deleteCredential(activity: Activity, email: String) {
        // Clears the pending email only when it equals email; a different pending email, or null,
        // stays as it is. For example, pending "a@x" and deleting "a@x" gives null.
        pendingAccountEmail = pendingAccountEmail?.takeIf { it != email }
    }

    /** Starts the provider's sign-in for the account with the given email. */
    fun signInWithEmail(email: String) {
        // Set before startSignIn runs, so the provider's flow can read which account to use.
        pendingAccountEmail = email
        startSignIn(hostActivity)
    }

    /**
     * Handles the result of a credential request started here. Returns true when the request code
     * was one of them; other results are left to the provider.
     */
    protected fun handleCoreActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Uses remove rather than get, so each stored handler runs at most once and a repeated
        // result with the same code returns false.
        val handler = pendingRequests.remove(requestCode) ?: return false
        handler(resultCode, data)
        return true
    }
}
