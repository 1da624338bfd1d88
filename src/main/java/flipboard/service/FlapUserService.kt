package flipboard.service

import flipboard.model.flapresponse.CheckUsernameResponse
import io.reactivex.Observable

/**
 * The account calls of the Flap API (username checks and the like), made through [api].
 */
class FlapUserService(private val api: FlipboardApi) {

    /**
     * Asks the server whether [username] is free to take. The answer echoes the username.
     */
    fun checkUsernameAvailability(username: String): Observable<CheckUsernameResponse> = api.checkUsername(username)
}
