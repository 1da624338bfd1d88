package account

/** Posted on [AccountEvents.loginEvents] when the account login screen finishes with a login. */
open class LoginEvent
