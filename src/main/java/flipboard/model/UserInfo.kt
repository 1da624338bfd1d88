/*
 * An account reply model that can carry its data at the top level or in a nested UserInfo under
 * userInfo. userInfo and loginDetails are read-only and start null, while the lists start empty
 * and the flags start false. Experiment values are untyped, so each reader must cast them itself.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The account state returned by sign-in and account endpoints.
 */
class UserInfo : FlipboardBaseResponse() {
    /**
     * A numeric id that is 0 until set.
     */
    var userid: Long = 0L

    /** The account data, when the server nests it instead of sending it at the top level. */
    val userInfo: UserInfo? = null

    /** Why a login failed, when it did. */
    val loginDetails: LoginDetails? = null

    /** The experiments the server assigned this user, by name. */
    var experiments: Map<String, Any>? = null

    /** The service accounts (the app's own and linked ones) of the user. */
    var myServices: List<UserService> = emptyList()

    /** The magazines the user owns. */
    var magazines: List<Magazine> = emptyList()

    /** The revisions of the user's stored data; [StateRevisions.user] is that of the user state. */
    var stateRevisions: StateRevisions? = null

    /** The revision numbers (as text) of the user's stored data on the server. */
    class StateRevisions {
        /**
         * Kept as text and not parsed to a number here.
         */
        var user: String? = null
    }

    /** The user's stored states (the user state), as the server sends them with the account. */
    var states: List<UserState>? = null

    /** Whether the account already has sections (an existing account rather than a new one). */
    var hasToc: Boolean = false

    /** Whether the user's profile is private (hidden from other users). */
    var privateProfile: Boolean = false

    /** Details of a failed login: [error] is the server's login error code. */
    class LoginDetails {
        /**
         * 0 until set by the response.
         */
        var error: Int = 0
    }
}
