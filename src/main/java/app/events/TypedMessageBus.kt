package app.events

import wk.b_2
import zj.m_2

/**
 * A basic publish-subscribe implementation for [TypedMessage]s, which utilize
 * a helper type class for differentiate message types.
 */
class TypedMessageBus<T : TypedMessageBus.TypedMessage<out M>, M : Enum<*>> {

    /**
     * Subclasses carry an enum tag in message, so subscribers can tell message types apart.
     */
    abstract class TypedMessage<M : Enum<*>>(val message: M)

    private val subject = b_2.W0<T>().U0()

    /**
     * Provides the observable on which subscribers receive published [TypedMessage]s.
     */
    fun getObservable(): m_2<T> = subject

    /**
     * Delivers message through the observable returned by getObservable.
     */
    fun post(message: T) {
        subject.b(message)
    }
}
