package flipboard.activities

/**
 * How the login screen is opened for a feature that needs an account: [action] is what the user
 * was about to do (from the briefing), carried out after logging in; null for none.
 */
class LoginOptions(
    val action: BriefingLoginAction? = null,
    val isLoginOnly: Boolean = false,
    val showSkipButton: Boolean = false
)
