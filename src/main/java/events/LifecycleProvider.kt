package events

import io.reactivex.Observable
import lifecycle.FragmentEvent

/**
 * Something that publishes its fragment lifecycle, so streams can be tied to it.
 */
interface LifecycleProvider {
    /** The lifecycle events as they happen; a new subscriber first gets the latest one. */
    fun lifecycle(): Observable<FragmentEvent>
}
