package flipboard.activities

/**
 * The pages of the account login flow, in the order of the children of its view flipper
 * ([index]); [usageName] names the page in usage events.
 */
enum class LoginPage(val index: Int, val usageName: String) {
    /** The sign-in choices: email and the available single sign-on services. */
    BUTTONS(0, "signin_options"),

    /** Email or username, then the password to log in or to create an account with. */
    EMAIL_INPUT(1, "email_input"),

    /** The details of a new account: avatar, full name, username and bio. */
    DETAILS_INPUT(2, "account_details"),

    /** Tells the user to open the login link that was mailed to them. */
    LOGIN_LINK_CHECK_EMAIL(3, "login_link_check_email"),
}
