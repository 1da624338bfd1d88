/*
 * Declares the callback that ObservableItem.notifyObservers calls for each message.
 */
package util

/**
 * Told of the messages an [ObservableItem] sends: which item sent it, what happened, and the
 * message's argument (null for messages without one).
 */
interface ObservableObserver<T, M, A> {
    fun onEvent(observable: T, message: M, arg: A)
}
