/*
 * A plain mutable holder whose fields all start null; an Invite built with no arguments, like
 * invalidInvite, has nothing set until its fields are assigned.
 */
package flipboard.model

/**
 * An invite to contribute to a magazine, as the server sends it on a meta item of a feed: the
 * magazine ([magazineTarget]) and the token to accept it with, plus what the invite cover shows.
 */
class Invite {
    var magazineTarget: String? = null
    var inviteToken: String? = null
    var title: String? = null
    var description: String? = null
    var authorDisplayName: String? = null
    var image: Image? = null
    /** Why the invite could not be used; set on [invalidInvite]. */
    var inviteFailureMessage: String? = null
}
