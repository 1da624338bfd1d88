/*
 * The other UserHolder subtype here; it also only forwards its user.
 */
package flipboard.service

class SignedOutUserHolder(user: User) : UserHolder(user)
