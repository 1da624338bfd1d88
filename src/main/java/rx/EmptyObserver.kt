package rx

/**
 * Observer for streams subscribed only for the work done along the way (doOnNext...): values are
 * ignored and errors are logged rather than crashing the app.
 */
class EmptyObserver<T> : SimpleObserver<T>()
