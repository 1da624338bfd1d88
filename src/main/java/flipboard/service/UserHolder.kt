/*
 * Sealed base that holds a User, so a when over its subtypes can be exhaustive.
 */
package flipboard.service

sealed class UserHolder(val user: User)
