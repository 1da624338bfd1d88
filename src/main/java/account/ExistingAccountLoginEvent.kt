package account

/** The user logged into an account that already existed. */
class ExistingAccountLoginEvent : LoginEvent()
