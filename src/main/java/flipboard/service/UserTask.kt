/*
 * Wraps a user in UserHolder, adding no fields of its own.
 */
package flipboard.service

class UserTask
internal constructor(user: User) : UserHolder(user)
