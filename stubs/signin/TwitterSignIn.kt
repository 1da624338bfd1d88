// Stand-in for Twitter sign-in (a sign-in service, not available here).
package signin

import android.app.Activity
import android.content.Intent

/**
 * Twitter sign-in. The Twitter login service can't be reached from this app, so starting a
 * sign-in answers the listener with an error at once; no activity is launched, so no result is
 * ever this handler's.
 */
class TwitterSignIn(private val resultListener: SignInResultListener) : SignInHandler {

    override fun startSignIn(activity: Activity) {
        resultListener.onSignInError("twitter", null, "service_unavailable")
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
