/*
 * Holds one invite per section id in a lazily created singleton, guarded by the instance lock.
 */
package invites

import flipboard.model.Invite

/**
 * The contributor invites received in feeds, kept by the remote id of the section they came with,
 * so the section's cover can offer to accept them.
 */
class InviteManager private constructor() {
    /**
     * Only touched inside synchronized methods; getInviteBySectionId takes no lock itself but only
     * calls getInvite, which does.
     */
    private val invites = mutableMapOf<String, Invite>()

    /** Keeps [invite] for [sectionId], replacing one kept before. */
    @Synchronized
    fun addInvite(sectionId: String, invite: Invite) {
        invites[sectionId] = invite
    }

    /** The invite kept for [sectionId], or null (same as [getInvite]). */
    fun getInviteBySectionId(sectionId: String?): Invite? = getInvite(sectionId)

    /** Forgets the invite kept for [sectionId] (once it was accepted). */
    @Synchronized
    fun removeInvite(sectionId: String) {
        invites.remove(sectionId)
    }

    /** The invite kept for [sectionId], or null. */
    @Synchronized
    fun getInvite(sectionId: String?): Invite? = sectionId?.let { invites[it] }

    companion object {
        /**
         * by lazy synchronizes its initialization by default, so every thread gets the same
         * instance.
         */
        @JvmStatic
        val instance: InviteManager by lazy { InviteManager() }
    }
}
