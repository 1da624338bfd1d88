/*
 * Maps the notification type strings sent by the server to enum constants, using Gson's
 * @SerializedName.
 */
package app.notifications

import com.google.gson.annotations.SerializedName

/**
 * Enum of notification `type`s.
 */
enum class ServerNotificationType {
    /**
     * Gson matches the annotated string, not the constant name, so constants such as TYPE_ADD can
     * differ from their wire values, such as addedPost.
     */
    @SerializedName("acceptedYourInvite")
    TYPE_ACCEPTED_YOUR_INVITE,

    @SerializedName("addedPost")
    TYPE_ADD,

    @SerializedName("comment")
    TYPE_COMMENT,

    @SerializedName("follow")
    TYPE_FOLLOW,

    @SerializedName("followYou")
    TYPE_FOLLOW_YOU,

    @SerializedName("inviteToFlipboard")
    TYPE_INVITE_ACCEPT,

    @SerializedName("like")
    TYPE_LIKE,

    @SerializedName("milestone")
    MILESTONE,

    @SerializedName("stats")
    STATS,

    @SerializedName("retweet")
    TYPE_RETWEET
}
