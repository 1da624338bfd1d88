/*
 * Pairs an Account with a user kept by UserHolder; module-internal constructor.
 */
package flipboard.service

class AccountTask
internal constructor(user: User, val account: Account) : UserHolder(user)
