package app.events

/**
 * Holds one value of T, or null when there is none; streams, which can't emit null, carry the
 * holder instead.
 */
class ValueHolder<T>(val value: T?)
