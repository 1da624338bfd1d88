/*
 * Wraps the account endpoints of FlipboardApi one to one and passes arguments through unchanged,
 * so most methods return the API's Observable as it is. Three methods adjust it. requestMagicLink
 * casts each result to a FlapObjectResult of unknown type. The service sign-ins turn the presence
 * of a token secret into a token type. refreshProfile copies the privacy flag of a successful
 * answer into the signed-in user.
 */
package flipboard.service

import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.FlapObjectResult
import flipboard.model.UserInfo
import io.reactivex.Observable

/**
 * The account calls of the Flap API (username checks, signing in, creating accounts), made
 * through [api]. Each sign-in call is one request; the answer's success flag and error code tell
 * the outcome.
 */
class FlapUserService(private val api: FlipboardApi) {

    /**
     * Asks the server whether [username] is free to take. The answer echoes the username.
     */
    fun checkUsernameAvailability(username: String): Observable<CheckUsernameResponse> = api.checkUsername(username)

    /**
     * Signs in with [email] and [password]. [forgetCurrentAccount] asks the server to drop the
     * account the device is signed in to (null leaves it to the server).
     */
    fun signInWithEmail(email: String, password: String, forgetCurrentAccount: Boolean?): Observable<UserInfo> =
        api.login(email, password, forgetCurrentAccount)

    /** Signs in with the one-time [token] mailed to [email]. */
    fun signInWithMagicLink(email: String, token: String): Observable<UserInfo> =
        api.loginWithMagicLink(email, token)

    /** Asks the server to mail a sign-in link to [email]. */
    fun requestMagicLink(email: String): Observable<FlapObjectResult<*>> =
        api.requestMagicLink(email).map { it as FlapObjectResult<*> }

    /**
     * Creates an account for [email] with [password]; [realName] and [image] fill the profile,
     * [from] names the app the account is made in, [smartLockToken] vouches for the address.
     */
    fun createAccount(
        email: String,
        realName: String?,
        password: String,
        image: String?,
        from: String,
        smartLockToken: String?,
    ): Observable<UserInfo> = api.connectAccount(email, realName, password, image, from, smartLockToken)

    /**
     * Signs in to the account linked to [service] with its access [token]; [tokenSecret] is given
     * by services that sign with a token pair.
     */
    fun signInWithService(service: String, token: String, tokenSecret: String?, email: String?): Observable<UserInfo> =
        api.loginWithToken(service, token, tokenType(tokenSecret))

    /** Creates an account from the [service] account the access [token] belongs to. */
    fun createAccountWithService(service: String, token: String, tokenSecret: String?, email: String?): Observable<UserInfo> =
        api.connectWithSso(service, token, tokenType(tokenSecret), null)

    /** Asks the server whether [email] is free for a new account (error code 3109: it has one). */
    fun checkEmail(email: String): Observable<CheckEmailResponse> = api.checkEmail(email)

    /**
     * Moves the signed-in account to [email], confirmed with the account's [password]. The answer
     * is the account with its refreshed services.
     */
    fun loginWithEmail(email: String, password: String): Observable<UserInfo> = api.updateAccount(email, password)

    /** Replaces the account's [oldPassword] with [newPassword]. */
    fun changePassword(oldPassword: String, newPassword: String): Observable<FlipboardBaseResponse> =
        api.changePassword(oldPassword, newPassword)

    /**
     * A null or empty secret means a plain access token, so "" gives "access_token"; any non-empty
     * secret marks a token pair and gives "oauth1".
     */
    private fun tokenType(tokenSecret: String?): String =
        if (tokenSecret.isNullOrEmpty()) "access_token" else "oauth1"

    /**
     * Fetches the signed-in user's account info again; a successful answer updates whether the
     * user's profile is private.
     */
    fun refreshProfile(): Observable<UserInfo> =
        api.getUserInfo(0).doOnNext { info ->
            if (info.success) {
                // The answer may carry the account under userInfo or be the account itself, and
                // the nested one wins when present. Only successful answers change the user. The
                // write happens in doOnNext, so it runs on the thread that emits the answer,
                // before subscribers see it.
                FlipboardManager.instance.user.isPrivate = (info.userInfo ?: info).privateProfile
            }
        }

    /** Makes the user's profile private ([isPrivate]) or public; the answer carries the stored value. */
    fun updateProfilePrivacy(isPrivate: Boolean): Observable<UserInfo> = api.setProfilePrivate(isPrivate)

    /** Sets the account's email address to [email]; the server sends a confirmation mail to it. */
    fun updateEmail(email: String): Observable<FlapObjectResult<String>> = api.updateEmail(email)
}
