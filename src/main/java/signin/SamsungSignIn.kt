/*
 * Signs in through the Samsung account app in two activity round trips and reports the outcome to
 * the SignInResultListener. startSignIn opens the app's disclaimer screen under
 * disclaimerRequestCode. If handleActivityResult sees the user agreed, it requests an access token
 * under accessTokenRequestCode. The second result then delivers the token and API server URL as a
 * success. The two codes must differ, because the first matching branch of the when claims the
 * result. Cancellation at either step is reported as cancelled, and other result codes as a
 * not-logged-in error.
 */
package signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.ads2.SignIn
import flipboard.service.ConfigSettingStore
import flipboard.toolbox.usage.UsageEvent
import util.BrowserLauncher
import resources.R.string as StringRes

/**
 * Handles Samsung account sign-in operations using Samsung's Account SDK.
 * Implements SignInHandler to provide a unified interface for sign-in operations.
 */
class SamsungSignIn(
        private val disclaimerRequestCode: Int,
        private val accessTokenRequestCode: Int,
        private val resultListener: SignInResultListener
) : SignInHandler {

    companion object {
        // Client id registered with the Samsung account service
        private const val CLIENT_ID = "YOUR_SAMSUNG_CLIENT_ID"

        /**
         * Check if Samsung SSO is enabled and the Samsung account app is installed on the device.
         */
        fun isAvailable(context: Context): Boolean {
            // Both the remote setting and the installed package are required; either one missing
            // returns false.
            return ConfigSettingStore.getSetting().enableSamsungSso && BrowserLauncher.isPackageInstalled(context, "com.osp.app.signin")
        }
    }

    override fun startSignIn(activity: Activity) {
        // Launch Samsung account disclaimer box
        val intent = Intent()
        // The component is named explicitly, so the launch throws ActivityNotFoundException if the
        // package is absent; isAvailable is the guard for that.
        intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView")
        intent.putExtra("client_id", CLIENT_ID)
        intent.putExtra("account_mode", "AGREE_TO_DISCLAIMER")
        intent.putExtra("OSP_VER", "OSP_02")
        // The answer comes back to handleActivityResult under disclaimerRequestCode.
        activity.startActivityForResult(intent, disclaimerRequestCode)
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when (requestCode) {
            disclaimerRequestCode -> {
                when (resultCode) {
                    // RESULT_OK alone does not mean agreement. A null data Intent or a missing
                    // extra defaults to false and is reported as disagreement, with a user-facing
                    // message.
                    Activity.RESULT_OK -> {
                        // after agreeing Samsung disclaimer box
                        if (data != null && data.getBooleanExtra("is_agree_to_disclaimer", false)) {
                            // Agree for Samsung Account usage disclaimer
                            // Get server accessToken
                            val intent = Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN")
                            intent.putExtra("client_id", CLIENT_ID)
                            // Asks the token response to carry these extra fields, though only
                            // api_server_url is read back below.
                            intent.putExtra("additional", arrayOf("api_server_url", "auth_server_url", "login_id", "login_id_type"))
                            // The answer comes back under accessTokenRequestCode and is handled by
                            // the second branch.
                            activity.startActivityForResult(intent, accessTokenRequestCode)
                        } else {
                            // Disagree for Samsung Account usage disclaimer
                            resultListener.onSignInError(
                                    "samsung",
                                    activity.getString(StringRes.samsung_disclaimer_not_agreed_error),
                                    "need_agree_to_disclaimer"
                            )
                        }
                        // The disclaimer result is consumed whether or not the user agreed.
                        true
                    }

                    Activity.RESULT_CANCELED -> {
                        resultListener.onSignInCancelled(SignIn.SignInMethod.samsung)
                        true
                    }

                    else -> {
                        // Any code other than OK or CANCELED, such as a custom code from the
                        // account app, is treated as not being signed in.
                        reportNotLoggedIn(activity)
                        true
                    }
                }
            }

            accessTokenRequestCode -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val token = data?.getStringExtra("access_token")
                        // A null data Intent and a missing extra both give null here, and both are
                        // reported as empty_token.
                        if (token != null) {
                            val apiServerUrl: String?
                            val url = data?.getStringExtra("api_server_url")
                            apiServerUrl = if (url != null && !url.startsWith("http")) {
                                // Fix for URL to be a complete one
                                "https://$url"
                            } else {
                                url
                            }
                            // The server URL goes in the fourth argument; no secret or handle is
                            // passed.
                            resultListener.onSignInSuccess("samsung", token, null, apiServerUrl)
                        } else {
                            resultListener.onSignInError(
                                    "samsung",
                                    null,
                                    UsageEvent.EventDataType.empty_token.name
                            )
                        }
                        // This branch never returns false.
                        true
                    }

                    Activity.RESULT_CANCELED -> {
                        resultListener.onSignInCancelled(SignIn.SignInMethod.samsung)
                        true
                    }

                    else -> {
                        reportNotLoggedIn(activity)
                        true
                    }
                }
            }

            else -> false
        }
    }

    /**
     * Shared by both steps; the string resource is the user-facing message and the last argument
     * is the analytics code.
     */
    private fun reportNotLoggedIn(activity: Activity) {
        resultListener.onSignInError(
                "samsung",
                activity.getString(StringRes.samsung_not_logged_in_error),
                "not_logged_in_to_samsung_account"
        )
    }
}
