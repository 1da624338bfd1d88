package rx

import app.events.DefaultObserver

/**
 * Observer for streams subscribed for their side effects: values are ignored and errors are
 * logged rather than crashing the app.
 */
open class SimpleObserver<T> : DefaultObserver<T>()
