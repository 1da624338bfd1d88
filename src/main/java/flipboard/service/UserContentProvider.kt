/*
 * Holds a User2 through UserHolder and adds no members of its own.
 */
package flipboard.service

class UserContentProvider(user: User2) : UserHolder(user)
