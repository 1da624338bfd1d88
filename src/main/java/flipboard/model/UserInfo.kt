package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The account state returned by sign-in and account endpoints.
 */
class UserInfo : FlipboardBaseResponse() {
    var userid: Long = 0L
}
