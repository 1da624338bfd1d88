package app.login

/**
 * State of a login flow: requested, then either succeeded or cancelled.
 */
sealed class LoginState
