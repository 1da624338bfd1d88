/*
 * A process-wide publish/subscribe channel built on an RxJava PublishSubject. post pushes any
 * object to every current subscriber, and nothing is replayed to later ones.
 */
package events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The app-wide bus that screens post their changes to (an item's comments changed, a flip was
 * made); subscribers get every event posted after they subscribe.
 */
class EventBus {
    /**
     * toSerialized makes onNext calls from several threads never overlap for subscribers.
     */
    private val subject = PublishSubject.create<Any>().toSerialized()

    /** Every event posted from now on. */
    val events: Observable<Any>
        get() = subject

    fun post(event: Any) {
        subject.onNext(event)
    }
}
