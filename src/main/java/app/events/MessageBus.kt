package app.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A basic publish-subscribe implementation.
 */
class MessageBus<T : Any> {

    /**
     * One subject backs both post and getObservable.
     */
    private val subject = PublishSubject.create<T>().toSerialized()

    /**
     * Provides the observable on which subscribers receive published [T].
     */
    fun getObservable(): Observable<T> = subject

    /**
     * Same stream as [getObservable], under the name most subscribers use.
     */
    fun events(): Observable<T> = subject

    /** Same stream as [getObservable], by the name the section tiles use. */
    fun observable(): Observable<T> = subject

    /** Same stream as [getObservable]: the messages posted from now on. */
    fun changes(): Observable<T> = subject

    /** Same stream as [getObservable], by the name the section presenters use. */
    fun asObservable(): Observable<T> = subject

    /** The posted messages, for subscribers. */
    fun observe(): Observable<T> = subject

    fun post(message: T) {
        subject.onNext(message)
    }
}
