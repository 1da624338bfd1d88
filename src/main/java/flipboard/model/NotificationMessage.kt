/*
 * Models a push notification payload, with a nested Group that describes the social event behind
 * it. isExpired tests expireAt in 1 until now, with now defaulting to the current clock, so a
 * caller can also check against a fixed moment. Because of that range, expireAt 0 never expires,
 * and expireAt 500 gives false at now 500 and true at now 501.
 */
package flipboard.model

/**
 * A push notification as the server sends it: the text to show ([title], [alert]), the link it
 * opens ([actionURL]) and, for social notifications, the [group] that tells who did what where.
 */
class NotificationMessage {
    /** The user the notification is meant for. */
    var uid: String? = null
    var title: String? = null
    var alert: String? = null
    var actionURL: String? = null

    /** When set, the notification is shown whichever user is signed in. */
    var ignoreUid: String? = null
    var smallImage: String? = null
    var largeImage: String? = null

    /** Milliseconds since the epoch. */
    var dateSent: Long = 0

    /** Milliseconds since the epoch after which the notification is no longer shown; 0: never. */
    var expireAt: Long = 0
    var usage_event_type: String? = null
    var flab_cell_id: String? = null
    var flab_experiment_id: String? = null
    var group: Group? = null

    /** True when [expireAt] is set and has passed at [now]. */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean = expireAt in 1 until now

    /** The social event behind a notification. */
    class Group {
        /** What happened: "addedPost", "commentedYourPost"... */
        var type: String? = null
        var actor: Actor? = null
        var magazine: Magazine? = null

        /** The user who did it. */
        class Actor {
            /**
             * A numeric id, unlike the message's own string uid; 0 until set.
             */
            var uid: Long = 0
            var name: String? = null
            var image: String? = null
        }

        /** The magazine it happened in. */
        class Magazine {
            var magazineId: String? = null
            var magazineText: String? = null
        }
    }
}
