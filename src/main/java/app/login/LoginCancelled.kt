/*
 * Login state that marks the user cancelling the login flow.
 */
package app.login

class LoginCancelled: LoginState()
