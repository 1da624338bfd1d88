package signin

import android.content.Intent
import app.ads2.ActivityHelper
import app.ads2.SignIn
import app.ads2.ThanksFeature
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Manages all sign-in operations for different providers (Google, Facebook, Twitter, Samsung).
 * Delegates sign-in operations to provider-specific handlers and receives results via callbacks.
 */
class SignInManager(
        private val activity: FlipboardActivity,
        private val launchedFromBriefing: Boolean,
        private val resultListener: SignInResultListener
) {

    /**
     * Each handler stays null until its init method runs. A null handler is skipped for results,
     * and starting sign-in with it does nothing.
     */
    private var googleHandler: GoogleSignInHandler? = null
    private var facebookHandler: FacebookSignIn? = null
    private var twitterHandler: TwitterSignIn? = null
    private var samsungHandler: SamsungSignIn? = null

    /**
     * Handle activity result by delegating to all provider handlers.
     * Each handler will process the result if it matches their request code.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Handlers are tried in the order listed, and any() stops at the first one that returns
        // true. Request codes must therefore be distinct across providers, or an earlier handler
        // can take a result meant for a later one.
        return listOfNotNull(facebookHandler, googleHandler, twitterHandler, samsungHandler)
                .any { handler -> handler.handleActivityResult(activity, requestCode, resultCode, data) }
    }

    /**
     * Initiate sign-in for the specified method
     * @param signInMethod The sign-in method to use
     * @param inFirstLaunch Whether this is during first launch
     * @param loginOnly Whether this is login-only (not sign-up)
     * @param navFrom Navigation source for analytics
     * @return true if sign-in was initiated, false if it couldn't be started
     */
    fun signIn(signInMethod: SignIn.SignInMethod, inFirstLaunch: Boolean, loginOnly: Boolean, navFrom: String): Boolean {
        // Track sign-in started event
        ActivityHelper.trackSignInStarted(inFirstLaunch,
                if (FlipboardManager.instance.isBranchEnabled) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch,
                navFrom,
                signInMethod)

        // The started event is tracked before this check, so an offline attempt logs both a start
        // and a no_network error. Nothing is launched.
        if (ActivityHelper.isOffline(activity)) {
            SignIn.trackSignInError(UsageEvent.EventDataType.no_network.name, signInMethod, loginOnly)
            return false
        }

        // A true return only means the device was online. flipboard, or a provider whose init
        // never ran, maps to null and launches nothing.
        val handler: SignInHandler? = when (signInMethod) {
            SignIn.SignInMethod.flipboard -> null
            SignIn.SignInMethod.google -> googleHandler
            SignIn.SignInMethod.facebook -> facebookHandler
            SignIn.SignInMethod.twitter -> twitterHandler
            SignIn.SignInMethod.samsung -> samsungHandler
        }
        handler?.startSignIn(activity)

        return true
    }

    /**
     * Sign in with Google using the email of the given credential
     */
    fun signInWithCredential(userCredential: SignIn.Credential) {
        // This does nothing unless initGoogle succeeded.
        googleHandler?.signInWithEmail(userCredential.email)
    }

    /**
     * Initialize Facebook sign-in handler
     */
    fun initFacebook(): Boolean {
        // Calling this again replaces the handler and its CallbackManager, so results for a login
        // started earlier are no longer routed to it.
        facebookHandler = FacebookSignIn(resultListener)
        return true
    }

    /**
     * Initialize Google sign-in handler
     */
    fun initGoogle(ssoAccessTokenRequestCode: Int): Boolean {
        // If Google Play services is not fully available, googleHandler stays null. That also
        // turns requestCredential and saveCredential into no-ops.
        val available = GoogleSignInHandler.isAvailable(activity)
        if (available) {
            googleHandler = GoogleSignInHandler(
                    activity,
                    GoogleSignInHandler.GoogleSignInScope.SignInOnly,
                    ssoAccessTokenRequestCode,
                    resultListener
            )
        }
        return available
    }

    /**
     * Initialize Samsung sign-in handler
     */
    fun initSamsung(disclaimerRequestCode: Int, accessTokenRequestCode: Int): Boolean {
        // Both conditions are required: the Thanks feature or a briefing launch, and isAvailable.
        // Otherwise samsungHandler stays null.
        val useSamsung = (ThanksFeature.shouldShowThanks || launchedFromBriefing) && SamsungSignIn.isAvailable(activity)
        if (useSamsung) {
            samsungHandler = SamsungSignIn(disclaimerRequestCode, accessTokenRequestCode, resultListener)
        }
        return useSamsung
    }

    /**
     * Initialize Twitter sign-in handler
     */
    fun initTwitter(): Boolean {
        twitterHandler = TwitterSignIn(resultListener)
        return true
    }

    /**
     * Request stored credentials from Google
     */
    fun requestCredential(
            userIntentWasLogin: Boolean,
            retrieveCredentialRequestCode: Int,
            signInHintsRequestCode: Int,
            credentialResultListener: CoreActionType.CredentialResultListener
    ): Boolean {
        // Returns true whenever Google is initialized, even when offline and no request is sent.
        val useCredential = googleHandler != null
        if (useCredential) {
            if (ActivityHelper.isOffline(activity)) {
                SignIn.trackSignInError(UsageEvent.EventDataType.no_network.name, SignIn.SignInMethod.flipboard, userIntentWasLogin)
            } else {
                googleHandler?.requestCredential(activity, retrieveCredentialRequestCode, signInHintsRequestCode, credentialResultListener)
            }
        }
        return useCredential
    }

    /**
     * Save credentials to Google
     */
    fun saveCredential(credential: SignIn.Credential?, requestCode: Int, onCredentialSaveComplete: () -> Unit) {
        // The property is copied to a local so it can be smart-cast after the null check.
        val credentialHandler = googleHandler
        if (credentialHandler != null && credential != null) {
            credentialHandler.saveCredential(
                    activity,
                    credential.email,
                    credential.password,
                    requestCode,
                    onCredentialSaveComplete
            )
        } else {
            // The callback still runs when there is nothing to save, so the caller's flow always
            // continues.
            onCredentialSaveComplete()
        }
    }

    /**
     * Removes [credential] from the saved-credential store, so a credential that failed to sign
     * in is not offered again.
     */
    fun deleteCredential(credential: SignIn.Credential) {
        googleHandler?.deleteCredential(activity, credential.email)
    }
}
