package flipboard.model.flapresponse

/**
 * The answer to accepting an invitation to contribute to a magazine.
 */
class AcceptInviteResponse : FlipboardBaseResponse()
