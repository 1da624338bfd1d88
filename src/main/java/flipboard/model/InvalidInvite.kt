package flipboard.model

/**
 * Stored for a section in place of an invite when the server said the invite can't be used;
 * its [Invite.inviteFailureMessage] tells the user why.
 */
val invalidInvite: Invite = Invite()
