/*
 * Wraps a User in a UserHolder subclass with no added members.
 */
package flipboard.service

class UserScopedWorker(user: User) : UserHolder(user)
