package signin

import app.ads2.SignIn

/**
 * Interface that receives sign-in results from sign-in providers.
 */
interface SignInResultListener {
    /**
     * Called when a sign-in operation is successful
     * @param provider The sign-in provider name (e.g. googleplus, facebook, samsung)
     * @param token The authentication token
     * @param secretOrHandle Additional token data, e.g. the auth code type
     * @param apiServerUrl The API server URL (optional)
     */
    fun onSignInSuccess(provider: String, token: String?, secretOrHandle: String?, apiServerUrl: String?)

    /**
     * Called when a sign-in operation fails
     * @param provider The sign-in provider name
     * @param errorMessage User-facing error message (may be null)
     * @param errorCode Internal error code for analytics
     */
    fun onSignInError(provider: String, errorMessage: String?, errorCode: String?)

    /**
     * Called when a sign-in operation is cancelled by the user
     * @param method The sign-in method that was cancelled
     */
    fun onSignInCancelled(method: SignIn.SignInMethod)
}
