package app.notifications

import md.c_2

/**
 * Enum of notification `type`s.
 */
enum class ServerNotificationType {
    @c_2("acceptedYourInvite")
    TYPE_ACCEPTED_YOUR_INVITE,

    /**
     * Constant names need not match their strings, as TYPE_ADD carries "addedPost" and
     * TYPE_INVITE_ACCEPT carries "inviteToFlipboard".
     */
    @c_2("addedPost")
    TYPE_ADD,

    @c_2("comment")
    TYPE_COMMENT,

    @c_2("follow")
    TYPE_FOLLOW,

    @c_2("followYou")
    TYPE_FOLLOW_YOU,

    @c_2("inviteToFlipboard")
    TYPE_INVITE_ACCEPT,

    @c_2("like")
    TYPE_LIKE,

    @c_2("milestone")
    MILESTONE,

    @c_2("stats")
    STATS,

    @c_2("retweet")
    TYPE_RETWEET
}
