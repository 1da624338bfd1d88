/*
 * Handles the app's sign-in, sign-up and magic-link flows against the flap user service, and
 * reports each result to an AuthListener on the main thread. Each flow builds an RxJava request,
 * handles its response on the main thread and is kept alive by subscribing a DefaultObserver. A
 * failure goes through showSignInError, which logs a usage event and then calls onAuthFailure. A
 * success saves the server experiments, installs or updates the manager's user and ends in
 * notifySignedIn, which logs an analytics event and calls onAuthSuccess. On Briefing Plus,
 * syncStateBeforeSignUp upsyncs any pending user state before the sign-in or sign-up request is
 * sent.
 */
package app.ads2

import android.os.Bundle
import app.core.R
import app.events.DefaultObserver
import app.experiments.ExperimentsManager
import app.login.PrivacyPolicyState
import app.rx.discardBody
import app.rx.handleOnMainThread
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.io.FavoritesRepository
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.User as User2
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable

object SignIn {
    @JvmStatic
    /** The same as [hasPendingSignIn]. */
    fun isPendingSignIn(): Boolean = hasPendingSignIn()

    /**
     * True if the current user reports pending state or the "pref_pending_account_details"
     * preference is set; a missing preference counts as false.
     */
    fun hasPendingSignIn(): Boolean {
        val instance = FlipboardManager.instance
        return instance.user.hasPendingState() || instance.sharedPreferences2.getBoolean("pref_pending_account_details", false)
    }

    /**
     * Logs a display_error usage event: the message goes in as type, the method as target_id, and
     * nav_from is "signin" when is_signin is true and "signup" otherwise.
     */
    fun trackSignInError(message: String?, signInMethod: SignInMethod, is_signin: Boolean) {
        val usage = UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.type, message)
        usage.set(UsageEvent.CommonEventData.target_id, signInMethod)
        usage.set(UsageEvent.CommonEventData.nav_from, if (is_signin) "signin" else "signup")
        usage.submit()
    }

    /**
     * When hasToc is false, event 3 is sent exactly once on either branch, because
     * trackFirstLaunch sends it itself, and the signup flow state is cleared. The first-launch,
     * debug-flag and redirect-preference steps run whether or not there is a TOC.
     */
    fun finishSignIn(hasToc: Boolean, navFrom: String) {
        if (!hasToc) {
            if (FlipboardManager.instance.isBriefingPlus()) {
                trackFirstLaunch(navFrom)
            } else {
                ActivityHelper.sendEvent(3)
            }
            SignupFlow.clearSignupFlowState()
        }
        val instance = FlipboardManager.instance
        instance.onFirstLaunchDone()
        instance.setDebugFlag(false);
        instance.sharedPreferences2.edit().remove("key_playstore_flipit_redirect").apply()
    }

    /**
     * Maps a service identifier to its method, e.g. "googleplus" becomes google. Any other value,
     * "flipboard" included, throws IllegalArgumentException, and signInWithService lets that reach
     * its caller before any request is made.
     */
    fun serviceFromIdentifier(serviceIdentifier: String): SignInMethod {
        when (serviceIdentifier) {
            "facebook" -> return SignInMethod.facebook
            "googleplus" -> return SignInMethod.google
            "twitter" -> return SignInMethod.twitter
            "samsung" -> return SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    /**
     * This object always delivers both callbacks through runOnMainThreadFunction.
     */
    interface AuthListener {
        // called with the error message when signing in fails
        fun onAuthFailure(message: String?, userCredential: Credential?)
        // called once signed in; isExistingUser is true for an account that already had sections
        fun onAuthSuccess(method: SignInMethod, isExistingUser: Boolean, userCredential: Credential?)
    }

    /**
     * Logs the "activated" first-launch event, in the branch_firstlaunch category when Branch is
     * enabled, then sends event 3 and logs "activated" to analytics with navFrom as the source.
     */
    @JvmStatic
    fun trackFirstLaunch(navFrom: String) {
        val instance = FlipboardManager.instance
        val categories: UsageEvent.EventCategory = if (instance.isBranchEnabled()) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
        val activated = UsageEvent.create(UsageEvent.EventAction.activated, categories)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
        // Each PrivacyPolicyState field that is set is copied into the event and then cleared, so
        // a later call does not report the same values again.
        with(PrivacyPolicyState) {
            method?.let {
                activated[UsageEvent.CommonEventData.method] = it
                method = null
            }
            sectionId?.let {
                activated[UsageEvent.CommonEventData.section_id] = it
                sectionId = null
            }
            referUrl?.let {
                activated[UsageEvent.CommonEventData.refer_url] = it
                referUrl = null
            }
            url?.let {
                activated[UsageEvent.CommonEventData.url] = it
                url = null
            }
        }
        // The Adjust tracker values are always set, whatever PrivacyPolicyState held.
        activated[UsageEvent.CommonEventData.tracker_token] = AdjustTracker.token2
        activated[UsageEvent.CommonEventData.ad_campaign] = AdjustTracker.adCampaign2
        activated[UsageEvent.CommonEventData.ad_group] = AdjustTracker.adGroup2
        activated.submit()
        ActivityHelper.sendEvent(3)

        val bundle = Bundle()
        bundle.putString("source", navFrom)
        FlipboardManager.instance.analytics.logEvent("activated", bundle)
        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
    }

    /**
     * The usage event is logged on the calling thread before onAuthFailure is posted.
     * analyticsType only fills the event's type field, while message is the text handed to the
     * listener.
     */
    private fun showSignInError(
        authListener: AuthListener,
        method: SignInMethod,
        message: String?,
        analyticsType: String?,
        isSignIn: Boolean,
        credential: Credential?,
    ) {
        trackSignInError(analyticsType, method, isSignIn)
        FlipboardManager.instance.runOnMainThreadFunction { authListener.onAuthFailure(message, credential) }
    }

    /**
     * Signs in or creates an account through an external service token. The identifier is mapped
     * first, so an unsupported one throws before the blank-token check.
     */
    fun signInWithService(
        serviceIdentifier: String,
        token: String,
        accessTokenSecret: String?,
        email: String?,
        isSignUp: Boolean,
        resultListener: AuthListener,
    ) {
        val service = serviceFromIdentifier(serviceIdentifier)
        // A blank token, such as "   ", is reported as empty_token and no request is made.
        if (token.isBlank()) {
            showSignInError(
                    authListener = resultListener,
                    method = service,
                    message = null,
                    analyticsType = UsageEvent.EventDataType.empty_token.name,
                    isSignIn = isSignUp,
                    credential = null
            )
            return
        }
    val observable: Observable<UserInfo> = if (isSignUp) {
            FlipboardManager.instance.flapClient.user().signInWithService(serviceIdentifier, token, accessTokenSecret, email)
        } else {
            FlipboardManager.instance.flapClient.user().createAccountWithService(serviceIdentifier, token, accessTokenSecret, email)
        }
        // The request is wrapped so any pending Briefing Plus state is upsynced first. The
        // response is then handled on the main thread: null, refused or accepted.
        syncStateBeforeSignUp(observable).handleOnMainThread().doOnNext {
        if (it == null) {
            showSignInError(resultListener, service, "Unexpected null response from flap", "empty_flap_response", isSignUp, null)
        } else if (!it.success) {
            // A refused response logs its numeric error code as text, e.g. 1102 becomes "1102".
            showSignInError(resultListener, service, it.errormessage, it.errorcode.toString(), isSignUp, null)
        } else {
            ExperimentsManager.saveServerExperiments(it.experiments);
            val instance = FlipboardManager.instance;
            // The listener is told only from inside the applySignInInfo callback, so it runs after
            // the sign-in info has been applied. hasToc becomes the isExistingUser flag.
            instance.applySignInInfo(it) { _, _, _ ->
                if (isSignUp) {
                    instance.onFirstLaunchDone()
                }
                notifySignedIn(resultListener, service, it.hasToc, null);
            }
        }
        }.doOnError {
            // A transport error's message is used both as the text shown and as the analytics
            // type.
            showSignInError(resultListener, service, it.message, it.message, isSignUp, null)
        }.subscribe(DefaultObserver())
    }

    /**
     * Holds what a user signed in with. fromSmartLock and isSavedCredential decide the
     * smart_lock_usage_type that notifySignedIn logs.
     */
    class Credential(
            val email: String,
            val fullName: String?,
            val password: String,
            val idToken: String?,
            val fromSmartLock: Boolean,
            val isSavedCredential: Boolean
    )

    /**
     * Email and password sign-in. The third request argument is true for a sign-up and null
     * otherwise, and every server response goes to handleSignInResponse.
     */
    fun signInWithCredential(userCredential: Credential,
                             isSignUp: Boolean,
                             resultListener: AuthListener) {
        FlipboardManager.instance.flapClient.user().signInWithEmail(
            userCredential.email,
            userCredential.password,
            if (isSignUp) true else null
        ).handleOnMainThread().doOnNext {
            handleSignInResponse(it, userCredential, resultListener)
        }.doOnError {
            // A request error is shown as "not connected" when the network is unreachable and as
            // the default service error otherwise.
            val message = when {
                !FlipboardManager.instance.networkManager.isReachable -> {
                    FlipboardManager.instance.appContext.getString(R.string.sign_in_error_not_connected_to_network_message)
                }
                else -> FlipboardManager.instance.appContext.getString(R.string.user_service_default_error_message)
            }
            showSignInError(
                authListener = resultListener,
                method = SignInMethod.flipboard,
                message = message,
                analyticsType = null,
                isSignIn = true,
                credential = null
            )
        }.subscribe(DefaultObserver())
    }

    /**
     * Creates an email/password account, tagged "briefing_plus" or "flipboard" by app flavour. The
     * chain below is only assembled here; nothing is sent until the subscribe at the end.
     */
    fun signUpWithPassword(
        usernameOrEmail: String,
        password: String,
        firstName: String?,
        smartLockIdToken: String?,
        resultListener: AuthListener,
    ) {
        val from = if (FlipboardManager.instance.isBriefingPlus()) {
            "briefing_plus"
        } else "flipboard"

        val createObservable = FlipboardManager.instance.flapClient.user().createAccount(usernameOrEmail, firstName, password, null, from, smartLockIdToken)
                .handleOnMainThread()
                .doOnNext {
                    if (it == null) {
                        showSignInError(resultListener, SignInMethod.flipboard, "Unexpected null response from flap", null, false, null);
                    } else if (!it.success) {
                        showSignInError(resultListener, SignInMethod.flipboard, it.errormessage, null, false, null);
                    } else {
                        ExperimentsManager.saveServerExperiments(it.experiments);
                        // The account data may come nested in userInfo or at the top level of the
                        // response.
                        val userInfo = if (it.userInfo != null) {
                            it.userInfo
                        } else {
                            it
                        }
                        // When the returned id differs from the current user's, a new user is
                        // installed. Otherwise the current user is updated in place and the
                        // listener is told at once.
                        if (userInfo.userid != FlipboardManager.instance.user.userId) {
                            // create and sync a new user
                            val instance = FlipboardManager.instance;
                            val newUser = User2(userInfo.userid)
                            // The listener is taken off when that sync ends, so later syncs of
                            // the user don't report the sign-in again.
                            newUser.addSyncListener(object : (User2, User2.SyncState, Any?) -> Unit {
                                override fun invoke(user: User2, syncState: User2.SyncState, newIndex: Any?) {
                                    // Success is reported for either terminal sync state, so a
                                    // failed sync still completes sign-up. Other states are
                                    // ignored and the listener stays registered.
                                    if (syncState == User2.SyncState.SYNC_FAILED || syncState == User2.SyncState.SYNC_SUCCEEDED) {
                                        user.removeSyncListener(this)
                                        // The services and magazines are written to whichever user
                                        // the manager holds when the sync ends.
                                        val currentUser = instance.user
                                        currentUser.myServices = userInfo.myServices
                                        currentUser.magazines = userInfo.magazines

                                        notifySignedIn(resultListener, SignInMethod.flipboard, it.hasToc,
                                            Credential(usernameOrEmail, firstName, password, smartLockIdToken, (smartLockIdToken != null), false))
                                    }
                                }
                            })
                            // The sync listener is attached before the user is installed, so it is
                            // already registered when the user is set.
                            instance.setUser(newUser)
                        } else {
                            // the user is the same, don't sync
                            val currentUser = FlipboardManager.instance.user
                            currentUser.myServices = userInfo.myServices
                            currentUser.magazines = userInfo.magazines

                            notifySignedIn(resultListener, SignInMethod.flipboard, it.hasToc,
                                Credential(usernameOrEmail, firstName, password, smartLockIdToken, (smartLockIdToken != null), false))
                        }
                    }
                }
                .doOnError {
                    // Errors reach the listener with no message and no analytics type.
                    showSignInError(resultListener, SignInMethod.flipboard, null, null, false, null);
                }
        // The subscribe here starts the upsync, if any, and the create request.
        syncStateBeforeSignUp(createObservable).subscribe(DefaultObserver())
    }

    /**
     * Packs the arguments into a Credential, with no full name and not marked as saved, and passes
     * it to signInWithCredential.
     */
    fun signInWithPassword(
        usernameOrEmail: String,
        password: String,
        firstName: String?,
        isSignUp: Boolean,
        resultListener: AuthListener,
    ) {
        val credential = Credential(
                usernameOrEmail, null, password, firstName, (firstName != null), false
        )
        signInWithCredential(credential, isSignUp, resultListener)
    }

    fun signInWithMagicLink(
        email: String,
        token: String,
        resultListener: AuthListener
    ) {
        // A refused link is handled here with its error code. An accepted one goes to
        // handleSignInResponse with no credential, so no credential ever reaches the listener from
        // this flow.
        FlipboardManager.instance.flapClient.user().signInWithMagicLink(email, token).handleOnMainThread().doOnNext {
            // A refused link (a wrong or expired token) is told with the app's invalid-link message.
            if (!it.success) {
                showSignInError(resultListener, SignInMethod.flipboard, FlipboardManager.instance.appContext.getString(R.string.login_link_invalid), it.errorcode.toString(), true, null)
            } else {
                handleSignInResponse(it, null, resultListener)
            }
        }.doOnError {
            val message = when {
                !FlipboardManager.instance.networkManager.isReachable -> {
                    FlipboardManager.instance.appContext.getString(R.string.sign_in_error_not_connected_to_network_message)
                }
                else -> FlipboardManager.instance.appContext.getString(R.string.user_service_default_error_message)
            }
            // The error text follows the same reachability rule as signInWithCredential.
            showSignInError(resultListener, SignInMethod.flipboard, message, null, true, null);
        }.subscribe(DefaultObserver())
    }

    /**
     * Applies a sign-in response. For example, code 1107 whose loginDetails.error is 3111 shows
     * the server's message and returns the credential. Code 1107 without it shows the contact-us
     * text, and any other code, e.g. 1200, shows the default message with a null credential.
     */
    private fun handleSignInResponse(userInfo: UserInfo, credential: Credential?, listener: AuthListener) {
        if (!userInfo.success) {
            // only for error codes 1102 and 1107 is the credential handed back to the listener
            val code = userInfo.errorcode
            val handled = (code == 1102 || code == 1107)
            val message = if(handled) {
                if (userInfo.loginDetails != null && userInfo.loginDetails.error == 3111) {
                    userInfo.errormessage
                } else {
                    FlipboardManager.instance.appContext.getString(R.string.error_please_contact_us)
                }
            } else {
                FlipboardManager.instance.appContext.getString(R.string.user_service_default_error_message)
            }
            showSignInError(listener, SignInMethod.flipboard, message, userInfo.errorcode.toString(), true, if(handled) credential else null);
        } else {
            // On success the user is built from the nested info when present, falling back to the
            // response itself.
            ExperimentsManager.saveServerExperiments(userInfo.experiments);
            val info = userInfo.userInfo ?: userInfo
            val instance = FlipboardManager.instance
            val newUser = User2(info.userid)
            newUser.myServices = info.myServices
            newUser.magazines = info.magazines
            // The new user is installed first, and only then is its state cleared and the
            // favorites loaded.
            instance.setUser(newUser)
            instance.user.clearUserState()
            FavoritesRepository.loadFavorites().subscribe(DefaultObserver())

            // A failed sync still completes sign-in; see onSyncFinished, which takes the listener
            // off when that sync ends, so later syncs of the user don't report the sign-in again.
            FlipboardManager.instance.user.addSyncListener(object : (User2, User2.SyncState, Any?) -> Unit {
                override fun invoke(user: User2, syncState: User2.SyncState, newIndex: Any?) =
                    onSyncFinished(listener, credential, user, syncState, newIndex, this)
            })
        }
    }

    /**
     * hasSections picks the event name, "logged_in" when true and "created_account" when false,
     * and is also passed on as isExistingUser.
     */
    private fun notifySignedIn(
            authListener: AuthListener,
            signInMethod: SignInMethod,
            hasSections: Boolean,
            userCredential: Credential?
    ) {
        val eventType = if (hasSections) {
            "logged_in"
        } else {
            "created_account"
        }
        val data = Bundle()
        data.putString("method", signInMethod.name)
        // The smart-lock usage type is added only for a credential flagged as coming from Smart
        // Lock: "saved_credential" if it was saved, "sign_in_hint" otherwise.
        if (userCredential != null && userCredential.fromSmartLock) {
            data.putString("smart_lock_usage_type", if (userCredential.isSavedCredential) "saved_credential" else "sign_in_hint")
        }
        FlipboardManager.instance.analytics.logEvent(eventType, data)

        FlipboardManager.instance.runOnMainThreadFunction {
            authListener.onAuthSuccess(signInMethod, hasSections, userCredential)
        }
    }

    /**
     * On Briefing Plus, this marks the user upsynced when runUpsync runs its block, at call time
     * rather than at subscription. Other flavours get o back unchanged.
     */
    private fun syncStateBeforeSignUp(o: Observable<UserInfo>): Observable<UserInfo> {
        val instance = FlipboardManager.instance
        return if (instance.isBriefingPlus()) {
            val user = FlipboardManager.instance.user
            user.runUpsync {
                user.upsynced = true
                true
            }
            val pendingState = user.pendingState
            if (pendingState != null) {
                // The pending state is cleared before its upsync starts, and it is not put back if
                // the upsync fails.
                user.pendingState = null
                // Under RxJava flatMap, o is subscribed once for each item upsyncState emits. An
                // upsync error is reported and then passed on, so o never runs.
                val upsyncState = user.upsyncState(pendingState)
                // once the pending state is upsynced, continue with the given request
                upsyncState
                        .doOnError { throwable -> ErrorReporter.report(RuntimeException("Error upsyncing state before creating an account", throwable)) }
                        .flatMap { o }
            } else {
                o
            }
        } else {
            o
        }
    }

    /**
     * Asks the server to email a magic link. The callback gets null on success and a user-facing
     * message otherwise, chosen by reachability when the request itself fails.
     */
    fun requestMagicLink(email: String, onRequestFinish: (errorMessage: String?) -> Unit) {
        FlipboardManager.instance.flapClient.user().requestMagicLink(email).handleOnMainThread().discardBody().doOnNext {
            if(it.success) {
                onRequestFinish(null)
            } else {
                val message = when (it.errorcode) {
                    1102, 1107 -> {
                        FlipboardManager.instance.appContext.getString(R.string.user_service_default_error_message)
                    }
                    else -> {
                        FlipboardManager.instance.appContext.getString(R.string.user_service_default_error_message)
                    }
                }
                onRequestFinish(message)
            }
        }.doOnError {
            val message = when {
                !FlipboardManager.instance.networkManager.isReachable -> {
                    FlipboardManager.instance.appContext.getString(R.string.sign_in_error_not_connected_to_network_message)
                }
                else -> FlipboardManager.instance.appContext.getString(R.string.user_service_default_error_message)
            }
            onRequestFinish(message)
        }.subscribe(DefaultObserver())
    }

    /**
     * The constant names double as analytics values: notifySignedIn logs name as "method", and
     * trackSignInError uses the method as target_id.
     */
    enum class SignInMethod {
        flipboard, facebook, google, samsung, twitter
    }

    /**
     * Only a terminal sync state ends sign-in. It removes the listener, marks first launch done
     * and always reports an existing user, so these flows log "logged_in". Any other state is
     * ignored and the listener stays.
     */
    private fun onSyncFinished(
        authListener: AuthListener,
        credential: Credential?,
        user: User2,
        syncState: User2.SyncState,
        newIndex: Any?,
        syncListener: (User2, User2.SyncState, Any?) -> Unit
    ) {
        when (syncState) {
            User2.SyncState.SYNC_FAILED, User2.SyncState.SYNC_SUCCEEDED -> {
                user.removeSyncListener(syncListener)
                FlipboardManager.instance.onFirstLaunchDone()
                notifySignedIn(authListener, SignInMethod.flipboard, true, credential)
            }
            else -> {
            }
        }
    }
}
