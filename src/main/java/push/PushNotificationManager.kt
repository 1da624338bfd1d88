/*
 * Routes FCM tokens and incoming push messages based on the current user's push setting. When push
 * is enabled, they go out as events on a bus; otherwise the token is registered with the flap
 * server and messages are shown directly. Registration is gated by a persisted
 * fcmRegisteredWithFlap flag and an in-memory registering flag. A new token or a user change
 * clears the persisted flag so the next registration goes through. Fetching the token is
 * asynchronous, so the actual server calls run inside the Firebase completion callback on the
 * RxJava IO scheduler.
 */
package push

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import app.events.DefaultObserver
import app.events.MessageBus
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.User2
import json.GsonHelper
import notifications.NotificationPresenter
import prefs.SharedPrefsDelegates
import app.ads2.HelpshiftManager
import app.ads2.LauncherShortcutManager
import util.Logger
import io.reactivex.schedulers.Schedulers

object PushNotificationManager {

    /**
     * Stored in global shared prefs, so it survives restarts. It is set to true only after the
     * server accepts a token.
     */
    var fcmRegisteredWithFlap by SharedPrefsDelegates.boolean(
        GlobalPrefs.globalSharedPrefs
    )

    private val logger = Logger.getOrCreate("fcm")

    private val pendingEvents = MessageBus<NotificationEvent>()

    /**
     * Set just before the request and cleared in doFinally. This stops a second callback from
     * starting another registration while one is in flight.
     */
    private var registering = false

    // The main logger logs under the plain tag, any other one adds its name
    private fun Logger.debugTag(): String =
        if (this === Logger.MAIN) Logger.tag else Logger.tag + ": " + name

    /**
     * Both conditions must hold to suppress notifications: the branch flag is on and
     * LauncherShortcutManager reports the app installed.
     */
    private fun canShowNotifications(): Boolean {
        return !FlipboardManager.instance.isBranchEnabled || !LauncherShortcutManager.isFlipboardInstalled(FlipboardManager.instance.appContext)
    }

    private fun isPushEnabledFor(user: User2 = FlipboardManager.instance.user): Boolean {
        return user.isPushEnabled
    }

    /**
     * Copies the known string keys, leaving null for any key that is absent. If dateSent or
     * expireAt is not a number (for example "abc"), only a warning is logged and that field keeps
     * its default. The rest of the message is still built.
     */
    private fun buildNotificationMessage(intent: Map<String, String>): NotificationMessage {
        val message = NotificationMessage()
        message.uid = intent["uid"]
        message.title = intent["title"]
        message.alert = intent["alert"]
        message.actionURL = intent["actionURL"]
        message.ignoreUid = intent["ignoreUid"]
        message.smallImage = intent["smallImage"]
        message.largeImage = intent["largeImage"]
        var dateSentString : String? = null
        try {
            dateSentString = intent["dateSent"]
            if (dateSentString != null) {
                message.dateSent = dateSentString.toLong()
            }
        } catch (nfe: NumberFormatException) {
            if (Logger.MAIN.isEnabled) {
                Log.w(Logger.tag, "notification dateSent is not a number", nfe)
            }
        }
        message.usage_event_type = intent["usage_event_type"]
        message.flab_cell_id = intent["flab_cell_id"]
        message.flab_experiment_id = intent["flab_experiment_id"]
        var expireAtString : String? = null
        try {
            expireAtString = intent["expireAt"]
            if (expireAtString != null) {
                message.expireAt = expireAtString.toLong()
            }
        } catch (nfe: NumberFormatException) {
            if (Logger.MAIN.isEnabled) {
                Log.w(Logger.tag, "notification expireAt is not a number", nfe)
            }
        }
        val groupJson = intent["group"]
        if (groupJson != null) {
            // The group value is JSON decoded by Gson. A null decode result leaves message.group
            // unchanged.
            val messageGroups = GsonHelper.fromJson(groupJson, NotificationMessage.Group::class.java)
            if (messageGroups != null) {
                message.group = messageGroups
            }
        }
        return message
    }

    @JvmStatic
    fun registerCurrentUser() {
        registerForUser(FlipboardManager.instance.user)
    }

    @JvmStatic
    fun requestFcmToken(onToken: (String?) -> Unit) {
        // Reading task.result throws if the task failed. Any exception in this block, including
        // one thrown by onToken itself, leads to onToken(null).
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            try {
                onToken(task.result)
            } catch (e: Exception) {
                onToken(null)
            }
        }
    }

    /**
     * The lock covers only the call that starts the token request. The checks below run later in
     * the Firebase callback, after the lock has been released.
     */
    @Synchronized
    private fun registerForUser(user: User2) {
        requestFcmToken { token ->
            if (token == null) {
                if (logger.isEnabled) Log.d(logger.debugTag(), "FCM token is null when trying to register")
                return@requestFcmToken
            }

            if (logger.isEnabled) {
                Log.d(logger.debugTag(), "Trying to register with flap, already registered: $fcmRegisteredWithFlap, already registering something else: $registering")
            }

            // The guards run in order: already registered, already registering, not logged in or
            // not allowed to show, then push enabled. Any one of them ends the attempt.
            if (fcmRegisteredWithFlap) return@requestFcmToken
            if (registering) return@requestFcmToken

            if (logger.isEnabled) {
                Log.d(logger.debugTag(), "User logged in: ${user.isLoggedIn}, can show ${canShowNotifications()}")
            }

            if (!user.isLoggedIn || !canShowNotifications()) return@requestFcmToken

            // Users with push enabled skip flap registration; onNewToken hands their token to the
            // event bus instead.
            if (isPushEnabledFor(user)) {
                return@requestFcmToken
            }

            registering = true
            if (logger.isEnabled) {
                Log.d(logger.debugTag(), "Actually starting to register with flap")
            }

            FlipboardManager.instance.flapClient.api.registerFcm(token)
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    // This is set only on a successful emission. On error it stays false, so a
                    // later call tries again.
                    fcmRegisteredWithFlap = true
                    if (logger.isEnabled) Log.d(logger.debugTag(), "Successfully registered with flap")
                }
                .doOnError { e ->
                    if (Logger.MAIN.isEnabled) {
                        Log.w(Logger.tag, "registerNotification failed: $e")
                    }
                }
                .doFinally {
                    registering = false
                }
                .subscribe(DefaultObserver())
        }
    }

    private fun unregisterForUser(user: User2) {
        // A user who is not logged in has no server registration to remove.
        if (!user.isLoggedIn) return

        requestFcmToken { token ->
            FlipboardManager.instance.flapClient.api.unregisterFcm(user.userId, token)
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    if (logger.isEnabled) Log.d(logger.debugTag(), "Device unregistered on server: $user")
                }
                .doOnError { e ->
                    if (Logger.MAIN.isEnabled) {
                        Log.w(Logger.tag, "unregisterNotification failed: $e")
                    }
                }
                .subscribe(DefaultObserver())
        }
    }

    fun onNewToken(token: String) {
        if (logger.isEnabled) {
            Log.d(logger.debugTag(), "Got a new token, user anonymous: ${FlipboardManager.instance.user.isAnonymous}")
        }

        // The new token invalidates the stored registration. The flag must be cleared first, or
        // registerForUser would return early.
        fcmRegisteredWithFlap = false

        if (isPushEnabledFor()) {
            if (logger.isEnabled) Log.d(logger.debugTag(), "Sending token to Briefing")
            pendingEvents.post(TokenEvent(token))
        } else {
            if (logger.isEnabled) Log.d(logger.debugTag(), "Sending token to Flipboard")
            registerForUser(FlipboardManager.instance.user)
        }

        HelpshiftManager.registerToken(token)
    }

    private var notificationsDisabled = false

    fun onMessageReceived(context: Context, data: Map<String, String>) {
        // Helpshift gets the first chance at a message. A message it handles goes nowhere else.
        if (!HelpshiftManager.handleNotification(data)) {
            if (isPushEnabledFor()) {
                pendingEvents.post(DataMessageEvent(context, data))
            } else {
                // With push disabled, the message is displayed locally, but only if showing is
                // allowed and notificationsDisabled is false.
                if (canShowNotifications() && !notificationsDisabled) {
                    val message = buildNotificationMessage(data)
                    NotificationPresenter.show(context, message)
                }
            }
        }
    }

    fun onUserLogin(user: User2) {
        registerForUser(user)
    }

    /**
     * Unregisters the previous user's device and clears the registration flag. It then posts a
     * UserChangeEvent once the token arrives, which may be null. The new user is registered only
     * when push is disabled for FlipboardManager's current user.
     */
    fun onUserChanged(current: User2, previous: User2?) {
        previous?.run {
            unregisterForUser(this)
        }

        fcmRegisteredWithFlap = false

        requestFcmToken { token ->
            pendingEvents.post(UserChangeEvent(current, previous, token))
        }

        if (!isPushEnabledFor()) {
            registerForUser(current)
        }
    }
}
