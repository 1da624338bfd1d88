/*
 * Supplies Rx transformers that complete a stream at a lifecycle event read from the given event
 * source. bindToLifecycle reads the source's first emission as the current phase. It therefore
 * needs a source that replays its latest event, as BaseActivity's lifecycleEvents does.
 */
package flipboard.activities

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import lifecycle.ActivityEvent

/**
 * Binds streams to an activity's lifecycle: a bound stream stops (completes) when the activity
 * reaches the event that closes the phase it was bound in, so no callback runs on a dead screen.
 */
class ActivityLifecycleProvider(private val events: Observable<ActivityEvent>) {

    /**
     * Ends the stream at the event matching the current phase: bound after CREATE it ends at
     * DESTROY, after START at STOP, after RESUME at PAUSE, and after PAUSE or STOP at DESTROY.
     */
    fun <T> bindToLifecycle(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        val end = events.take(1).flatMap { current ->
            // A stream bound to an already destroyed activity ends at once.
            if (current == ActivityEvent.DESTROY) Observable.just(current)
            else events.skip(1).filter { it == closingEvent(current) }
        }
        // Each subscription builds its own end signal, and until the source emits at all nothing
        // ends the stream. The inner skip(1) drops the replayed current phase, so a stream bound
        // after RESUME ends at the next PAUSE rather than at once.
        upstream.takeUntil(end)
    }

    /** Ends the stream when the activity reaches [event]. */
    fun <T> bindUntilEvent(event: ActivityEvent): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.takeUntil(events.filter { it == event })
    }

    /**
     * Example: a stream bound while STARTED gets STOP, so a RESUME or PAUSE seen first is ignored
     * and the stream ends only when STOP comes.
     */
    private fun closingEvent(event: ActivityEvent): ActivityEvent = when (event) {
        ActivityEvent.CREATE -> ActivityEvent.DESTROY
        ActivityEvent.START -> ActivityEvent.STOP
        ActivityEvent.RESUME -> ActivityEvent.PAUSE
        ActivityEvent.PAUSE -> ActivityEvent.STOP
        ActivityEvent.STOP -> ActivityEvent.DESTROY
        ActivityEvent.DESTROY -> ActivityEvent.DESTROY
    }
}
