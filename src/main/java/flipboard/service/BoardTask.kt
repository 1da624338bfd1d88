/*
 * Pairs a board remote id with a user kept by UserHolder.
 */
package flipboard.service

class BoardTask
internal constructor(user: User, val boardRemoteId: String) : UserHolder(user)
