package app.events

/**
 * Holds one value of T, which may be a nullable type.
 */
class ValueHolder<T>(val value: T)
