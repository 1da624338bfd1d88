/*
 * Adds a page key to the shared answer fields for a page of users.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * A page of users, such as the followers of a profile.
 */
class UserListResult : FlipboardBaseResponse() {
    var pageKey: String? = null
}
