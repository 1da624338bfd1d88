/*
 * Starts a login through the Facebook SDK and reports the outcome to the SignInResultListener
 * given to the constructor. startSignIn reuses a current unexpired access token when there is one.
 * Otherwise it registers a callback on the shared LoginManager and launches a read-permission
 * login. That login's outcome comes back as an Activity result, which must be passed to
 * handleActivityResult so the CallbackManager can dispatch it to the callback. Each success hands
 * the listener the raw token string under the provider name "facebook".
 */
package signin

import android.app.Activity
import android.content.Intent
import app.ads2.SignIn
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import flipboard.service.FlipboardSettings

/**
 * Handles Facebook sign-in operations using the Facebook SDK.
 * Implements SignInHandler to provide a unified interface for sign-in operations.
 */
class FacebookSignIn(private val resultListener: SignInResultListener) : SignInHandler {

    /**
     * Only routes results to callbacks registered with it, and handleActivityResult is what feeds
     * it.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun startSignIn(activity: Activity) {
        val accessToken = AccessToken.getCurrentAccessToken()
        // An expired token is not reported; it falls through to a fresh login.
        if (accessToken != null && !accessToken.isExpired) {
            val token = accessToken.token
            resultListener.onSignInSuccess("facebook", token, null, null)
        } else {
            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onError(error: FacebookException) {
                    resultListener.onSignInError("facebook", null, error.message)
                }

                override fun onSuccess(loginResult: LoginResult) {
                    val accessToken = loginResult.accessToken
                    val token = accessToken.token
                    resultListener.onSignInSuccess("facebook", token, null, null)
                }

                override fun onCancel() {
                    resultListener.onSignInCancelled(SignIn.SignInMethod.facebook)
                }
            })

            // The configured value is comma-separated, so "email,public_profile" yields two
            // permission names; entries are not trimmed.
            val permissionsArray =
                FlipboardSettings.getConfig().facebookSingleSignOnReadPermissions.split(',')

            LoginManager.getInstance().logInWithReadPermissions(activity, permissionsArray)
        }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns true only when the CallbackManager recognised the request code.
        return callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
