/*
 * Login state for a successful login, carrying whether onboarding should follow.
 */
package app.login

class LoginSucceeded(val shouldShowOnboardingActivity: Boolean): LoginState()
