/*
 * Single app-wide source of foreground and background events. The first call to states registers
 * one observer on the process lifecycle. That observer pushes Foreground on start and Background
 * on stop into a PublishSubject that every subscriber shares. Subscribers get only events emitted
 * after they subscribe; the current state is not replayed.
 */
package common

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells when the app as a whole comes to the foreground or goes to the background (the process
 * lifecycle, not one activity's).
 */
object AppStateMonitor {
    sealed class State {
        /** The first of the app's activities was started. */
        object Foreground : State()

        /** The last of the app's activities was stopped. */
        object Background : State()
    }

    /**
     * A PublishSubject keeps no last value, so a late subscriber does not learn whether the app is
     * in the foreground now.
     */
    private val subject = PublishSubject.create<State>()

    /**
     * Volatile so that the check outside the lock sees another thread's write.
     */
    @Volatile
    private var observing = false

    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            subject.onNext(State.Foreground)
        }

        override fun onStop(owner: LifecycleOwner) {
            subject.onNext(State.Background)
        }
    }

    /** The app's state changes from now on; starts watching the process lifecycle on first use. */
    fun states(): Observable<State> {
        startObserving()
        // hide stops callers from casting the result back to a subject and emitting states
        // themselves.
        return subject.hide()
    }

    private fun startObserving() {
        // The check is repeated inside the lock, so only the first caller ever registers the
        // observer.
        if (observing) return
        synchronized(this) {
            if (observing) return
            observing = true
        }
        // Registration happens outside the lock. Off the main thread it is posted, so it happens
        // some time after states returns.
        val register = Runnable { ProcessLifecycleOwner.get().lifecycle.addObserver(observer) }
        // Lifecycle observers may only be added on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) register.run() else Handler(Looper.getMainLooper()).post(register)
    }
}
