package app.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A basic publish-subscribe implementation for [TypedMessage]s, which utilize
 * a helper type class for differentiate message types.
 */
class TypedMessageBus<T : TypedMessageBus.TypedMessage<out M>, M : Enum<*>> {

    /**
     * Subclasses carry an enum tag in message, so subscribers can tell message types apart.
     */
    abstract class TypedMessage<M : Enum<*>>(val message: M)

    private val subject = PublishSubject.create<T>().toSerialized()

    /**
     * Provides the observable on which subscribers receive published [TypedMessage]s.
     */
    fun getObservable(): Observable<T> = subject

    /**
     * Delivers message through the observable returned by getObservable.
     */
    fun post(message: T) {
        subject.onNext(message)
    }
}
