package app.events

import wk.b_2
import zj.m_2

/**
 * A basic publish-subscribe implementation.
 */
class MessageBus<T> {

    /**
     * One subject backs both post and getObservable.
     */
    private val subject = b_2.W0<T>().U0()

    /**
     * Provides the observable on which subscribers receive published [T].
     */
    fun getObservable(): m_2<T> = subject

    fun post(message: T) {
        subject.b(message)
    }
}
