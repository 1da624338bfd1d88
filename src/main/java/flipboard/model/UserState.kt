/*
 * Carries the user's synced settings as an answer with a revision number and the owning user's id.
 * State wraps a Data object whose lists and map stay null until filled, and muteCount copes with
 * those nulls. MutedAuthor entries match on service and author id, and on username only when the
 * id is missing.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The user's synced state (mutes and other settings) and its revision.
 */
class UserState : FlipboardBaseResponse() {
    var revision: Int = 0
    /** The user the state belongs to. */
    var userid: Long = 0

    /** The state itself; empty until the first state arrives from the server. */
    var state: State = State()

    /**
     * muteCount reads both lists on every call and counts a null list as 0, so two muted authors
     * and no domain list give 2.
     */
    class State {
        var data: Data = Data()

        /** How many authors and source domains the user muted. */
        val muteCount: Int
            get() = (data.mutedAuthors?.size ?: 0) + (data.mutedSourceDomains?.size ?: 0)
    }

    /** What the user muted: whole source domains and single authors. */
    class Data {
        /** The prominence the user chose for feed items ("compact"...); null for the default. */
        var prominenceOverrideType: String? = null
        var mutedSourceDomains: MutableList<String>? = null
        /** Whether the user chose to keep their follower count off their profile. */
        var hideFollowersCount: Boolean = false
        var mutedAuthors: MutableList<MutedAuthor>? = null
        /** Set by the server when this account was muted: it may read, but not follow or post. */
        var muted: Boolean = false
        /** The user's push notification choices: setting name to on/off; null until set. */
        var pushNotificationSettings: MutableMap<String, Boolean>? = null
    }

    /** One muted author, identified by [authorID] on [serviceName]. */
    class MutedAuthor(
        var serviceName: String? = null,
        var authorID: String? = null,
        var authorUsername: String? = null,
        var authorDisplayName: String? = null,
    ) {
        /**
         * Service and id must match; only when both ids are null do usernames decide. For example
         * (svc, null, "a") equals (svc, null, "a") but not (svc, null, "b"), while with id "7" on
         * both the usernames are ignored.
         */
        override fun equals(other: Any?): Boolean =
            other is MutedAuthor && other.serviceName == serviceName && other.authorID == authorID &&
                (authorID != null || other.authorUsername == authorUsername)

        /**
         * Hashes the service with the id, or with the username when the id is null, so entries
         * that equals matches hash alike; a null service or name adds 0.
         */
        override fun hashCode(): Int = (serviceName?.hashCode() ?: 0) * 31 + (authorID ?: authorUsername).hashCode()
    }
}
