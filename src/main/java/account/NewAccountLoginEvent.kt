package account

/** The user created a new account (and filled in its details). */
class NewAccountLoginEvent : LoginEvent()
