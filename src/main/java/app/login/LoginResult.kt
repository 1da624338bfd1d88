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
)
