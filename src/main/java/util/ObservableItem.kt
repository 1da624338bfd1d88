/*
 * Keeps observers in a copy-on-write list and passes each message to them in the order they
 * registered, on the thread that calls notifyObservers.
 */
package util

import java.util.concurrent.CopyOnWriteArrayList

/**
 * An object that tells registered observers of its messages. [T] is the object's own type (the
 * sender each observer is given), [M] the message type and [A] the type of message arguments.
 * Observers may be added or removed while a message is being delivered.
 */
abstract class ObservableItem<T, M, A> {
    /**
     * Copy-on-write means each loop over the list reads a snapshot, so an observer added or
     * removed during delivery counts from the next message on.
     */
    private val observers = CopyOnWriteArrayList<ObservableObserver<T, M, Any?>>()

    /** Registers [observer]; an observer added twice is told once. */
    fun addObserver(observer: ObservableObserver<T, M, out Any?>) {
        // The unchecked cast drops the argument type so observers declared for any argument type
        // share one list.
        @Suppress("UNCHECKED_CAST")
        observers.addIfAbsent(observer as ObservableObserver<T, M, Any?>)
    }

    /**
     * Removing an observer that is not registered does nothing.
     */
    fun removeObserver(observer: ObservableObserver<T, M, out Any?>) {
        observers.remove(observer)
    }

    fun removeAllObservers() {
        observers.clear()
    }

    fun countObservers(): Int = observers.size

    fun hasObservers(): Boolean = observers.isNotEmpty()

    /** Tells every observer registered now of [message], with [arg]. */
    fun notifyObservers(message: M, arg: A?) {
        // The unchecked cast relies on the subclass being of type T itself.
        @Suppress("UNCHECKED_CAST")
        val sender = this as T
        for (observer in observers) {
            observer.onEvent(sender, message, arg)
        }
    }
}
