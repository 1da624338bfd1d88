/*
 * Counts the activities that have started and not stopped to tell when the app comes to the
 * foreground and when it leaves it, and posts a LoginEvent or LogoutEvent on a message bus.
 * install registers the lifecycle callbacks once; events() calls it on demand through the app
 * context when the app has not done so. The counter and the installed flag are state shared by
 * these callbacks and install.
 */
package util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.events.MessageBus
import io.reactivex.Observable

/**
 * Usage sessions of the app: a session begins when one of its screens comes to the foreground
 * while none was, and ends when the last one leaves it. [install] hooks this up to the app's
 * activity lifecycle (the app calls it at start; the first subscriber does so otherwise).
 */
object SessionEvents {
    /** [activity] is the screen whose coming or going began or ended the session. */
    sealed class SessionEvent(val activity: Activity?) {
        /** A session began: [activity] came to the foreground with no other screen showing. */
        class LoginEvent(activity: Activity?) : SessionEvent(activity)

        /** The session ended: [activity], the last screen showing, went to the background. */
        class LogoutEvent(activity: Activity?) : SessionEvent(activity)
    }

    /**
     * Events posted here reach every current subscriber of events().
     */
    private val bus = MessageBus<SessionEvent>()

    /**
     * Number of started activities not yet stopped. If A starts it goes 0 to 1 (login), B starts 1
     * to 2, A stops 2 to 1, and B stops 1 to 0 (logout).
     */
    private var startedActivities = 0

    /**
     * Guards against a second registration, which would count every start and stop twice.
     */
    private var installed = false

    /** The session events; tracking starts with the first subscriber if the app didn't start it. */
    fun events(): Observable<SessionEvent> {
        // With no manager instance, or an app context that is not an Application, nothing is
        // installed and the stream carries only events given to post.
        if (!installed) {
            (flipboard.service.FlipboardManager.getInstanceOrNull()?.appContext as? Application)?.let { install(it) }
        }
        return bus.events()
    }

    fun observeEvents(): Observable<SessionEvent> = events()

    /**
     * Lets other code put events on the same stream that lifecycle changes use.
     */
    fun post(event: SessionEvent) {
        bus.post(event)
    }

    /** Starts tracking sessions from [application]'s activities; later calls do nothing. */
    @JvmStatic
    @Synchronized
    fun install(application: Application) {
        if (installed) return
        // The flag is set before registering; together with @Synchronized this keeps concurrent
        // callers from registering twice.
        installed = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // The check uses the value before the increment, so only the move from 0 to 1
                // starts a session.
                if (startedActivities++ == 0) {
                    post(SessionEvent.LoginEvent(activity))
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // The guard keeps the count from going below zero when an activity that started
                // before install stops, so no logout is posted for it.
                if (startedActivities > 0 && --startedActivities == 0) {
                    post(SessionEvent.LogoutEvent(activity))
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
