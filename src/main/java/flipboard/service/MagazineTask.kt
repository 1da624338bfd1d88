/*
 * Pairs a magazine remote id with a user kept by UserHolder.
 */
package flipboard.service

class MagazineTask
internal constructor(user: User, val magazineRemoteId: String) : UserHolder(user)
