package app.login

import android.content.Intent

/**
 * Selective information about the state of a completed login or sign-up flow.
 */
data class LoginResult(
    val resultCode: Int,
    val success: Boolean,
    val isSignUpOrLoginCompleted: Boolean,
    val loggedIntoExistingAccount: Boolean,
    val data: Intent?
) {
    /** Whether the user finished signing up or logging in (same as [isSignUpOrLoginCompleted]). */
    val signUpOrLoginCompleted: Boolean
        get() = isSignUpOrLoginCompleted

    /** Whether the login screen ended with success (same as [success]). */
    val isSuccessful: Boolean
        get() = success
}
