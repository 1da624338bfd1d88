/*
 * Pairs each step of the sign-in and sign-up flow with the string resources for its header,
 * subheader and action button, and says whether the password's character limit applies. The flag
 * is true only for INPUT_PASSWORD_SIGNUP; the other three modes accept passwords of any length.
 */
package flipboard.activities

import res.R.string as StringRes

enum class AuthInputMode(
        val headerTextResId: Int,
        val subheaderTextResId: Int,
        val buttonTextResId: Int,
        val enforcePasswordCharacterLimit: Boolean
) {
    INPUT_EMAIL(
            StringRes.auth_email_header,
            StringRes.auth_email_subheader,
            StringRes.auth_next,
            false
    ),

    /**
     * Uses the same header and subheader as INPUT_PASSWORD_LOGIN, but its button reads next
     * instead of login.
     */
    INPUT_EMAIL_LOGIN_ONLY(
            StringRes.auth_login,
            StringRes.auth_login_subheader,
            StringRes.auth_next,
            false
    ),

    INPUT_PASSWORD_LOGIN(
            StringRes.auth_login,
            StringRes.auth_login_subheader,
            StringRes.auth_login,
            false
    ),

    INPUT_PASSWORD_SIGNUP(
            StringRes.auth_signup,
            StringRes.auth_signup_subheader,
            StringRes.auth_signup,
            true
    )
}
