/*
 * UserHolder subtype that passes its user straight to the base.
 */
package flipboard.service

class SignedInUserHolder(user: User) : UserHolder(user)
