/*
 * Runs a Google account sign-in that yields a server auth code and reports it to the
 * SignInResultListener. startSignIn first signs out any last signed-in account, so each attempt
 * starts without a cached account. It then launches the client's sign-in intent with the request
 * code given to the constructor. handleActivityResult offers every result to the CoreActionType
 * base first, and only then checks that request code. A matching result becomes a success, error
 * or cancellation, and a returned account is signed out again afterwards.
 */
package signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.ads2.SignIn
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import flipboard.toolbox.usage.UsageEvent

/**
 * Handles Google sign-in and credential management operations using Google's Sign-In SDK.
 * Supports YouTube scope for accessing user's YouTube data.
 * Implements SignInHandler to provide a unified interface for sign-in operations.
 */
class GoogleSignInHandler(
        private val activity: FragmentActivity,
        authScope: GoogleSignInScope,
        private val requestCode: Int,
        private val resultListener: SignInResultListener
) : CoreActionType(activity), SignInHandler {

    /**
     * SignInOnly asks for email and profile; YouTube adds the read-only YouTube scope on top.
     */
    enum class GoogleSignInScope {
        SignInOnly,
        YouTube
    }

    companion object {
        /**
         * Check if Google Play Services is available on this device
         */
        fun isAvailable(context: Context): Boolean {
            // Any status other than SUCCESS, such as Play Services missing or outdated, counts as
            // unavailable.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }

    /**
     * Built on first use, so authScope is read then. Passing true to requestServerAuthCode asks
     * for a code the server can exchange for a refresh token as well.
     */
    private val client: GoogleSignInClient by lazy {
        val gsoBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        gsoBuilder
                .requestEmail()
                .requestProfile()
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true)

        // Add YouTube scope if needed
        when (authScope) {
            GoogleSignInScope.YouTube -> {
                val youTubeScope = Scope("https://www.googleapis.com/auth/youtube.readonly")
                gsoBuilder.requestScopes(youTubeScope)
            }
            else -> {}
        }

        val signInOptions = gsoBuilder.build()
        GoogleSignIn.getClient(activity, signInOptions)
    }

    /**
     * Sign out from Google and optionally run an action afterwards
     */
    private fun signOut(doOnSignedOut: (() -> Unit)? = null) {
        // Only a cached account needs the asynchronous signOut; otherwise the follow-up runs at
        // once on this thread.
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(activity)
        if (lastSignedInAccount != null) {
            // addOnCompleteListener fires whether sign-out succeeded or failed, so the follow-up
            // always runs.
            client.signOut().addOnCompleteListener { onSignedOut(doOnSignedOut, it) }
        } else {
            doOnSignedOut?.invoke()
        }
    }

    private fun onSignedOut(doOnSignedOut: (() -> Unit)?, it: Task<Void>) {
        doOnSignedOut?.invoke()
    }

    override fun startSignIn(activity: Activity) {
        // The sign-in intent is launched only after sign-out has completed.
        signOut { activity.startActivityForResult(client.signInIntent, requestCode) }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The base class gets first claim, so its own request codes never reach the branches
        // below.
        var result = handleCoreActivityResult(requestCode, resultCode, data)

        if (!result) {
            val googleSignInRequestCode = this.requestCode
            when (requestCode) {
                // Within this request code, every resultCode, including unexpected ones, marks the
                // result as handled.
                googleSignInRequestCode -> when (resultCode) {
                    Activity.RESULT_OK -> {
                        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                        try {
                            // A failed task skips getResult and reports empty_token. An
                            // ApiException thrown by getResult is mapped to its status-code name
                            // instead.
                            val authCode = if (task.isSuccessful) {
                                task.getResult(ApiException::class.java)?.serverAuthCode
                            } else {
                                null
                            }
                            if (authCode != null) {
                                // The third argument "authCode" tells the listener that the token
                                // is an auth code rather than an access token.
                                resultListener.onSignInSuccess("googleplus", authCode, "authCode", null)
                            } else {
                                resultListener.onSignInError(
                                        "googleplus",
                                        null,
                                        UsageEvent.EventDataType.empty_token.name
                                )
                            }
                        } catch (e: ApiException) {
                            resultListener.onSignInError(
                                    "googleplus",
                                    null,
                                    GoogleSignInStatusCodes.getStatusCodeString(e.statusCode)
                            )
                        }
                        // Signs out after both success and error, with no follow-up action.
                        signOut()

                        result = true
                    }

                    Activity.RESULT_CANCELED -> {
                        resultListener.onSignInCancelled(SignIn.SignInMethod.google)
                        result = true
                    }

                    else -> result = true
                }
            }
        }

        // False only when neither the base class nor this request code matched.
        return result
    }
}
