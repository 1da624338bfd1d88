package flipboard.app.flipping

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The app-wide stream of page-flip events: the flipping views post each flip's start and end here,
 * and views that must react to flips (e.g. pause a carousel while a flip runs) listen.
 */
object FlipEvents {

    enum class FlipEventType {
        FLIP_STARTED,
        FLIP_FINISHED,
        FLIP_CANCELLED
    }

    /** The event types under their short name. */
    object Type {
        @JvmField val FLIP_STARTED = FlipEventType.FLIP_STARTED
        @JvmField val FLIP_FINISHED = FlipEventType.FLIP_FINISHED
        @JvmField val FLIP_CANCELLED = FlipEventType.FLIP_CANCELLED
    }

    /** One flip event; [fromPage] and [toPage] are the page indexes of the flip (-1 when unknown). */
    class FlipEvent(val type: FlipEventType, val fromPage: Int = -1, val toPage: Int = -1)

    private val subject = PublishSubject.create<FlipEvent>().toSerialized()

    @JvmStatic
    fun events(): Observable<FlipEvent> = subject.hide()

    @JvmStatic
    fun post(event: FlipEvent) {
        subject.onNext(event)
    }
}
