package app.ads2

import flipboard.service.getGlobalSharedPrefs

/** Helper for keeping track of in-app communications that have been seen by the user */
object CommunicationSeenStore {
    /** This object, for callers that reach it through an instance. */
    val instance: CommunicationSeenStore
        get() = this

    fun hasSeenUserComm(id: String) = getGlobalSharedPrefs().getBoolean(buildSeenKey(id), false)

    fun setSeenUserComm(id: String, hasSeen: Boolean) {
        getGlobalSharedPrefs().edit()
            .putBoolean(buildSeenKey(id), hasSeen)
            .apply()
    }

    /**
     * One boolean per communication id. An id never stored reads as unseen.
     */
    private fun buildSeenKey(commId: String) = "has_seen_user_comm_$commId"
}
