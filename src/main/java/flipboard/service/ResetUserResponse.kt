/*
 * Wraps a server action; isResetUser is true only for "resetUser".
 */
package flipboard.service

data class ResetUserResponse(
    private val action: String?
) {
    fun isResetUser(): Boolean = action == "resetUser"
}
