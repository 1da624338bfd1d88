/*
 * Wraps a user id string; empty() returns the id "0".
 */
package app.user.id

class UserId(val id: String) {
    companion object {
        fun empty(): UserId = UserId("0")
    }
}
