/*
 * Wraps a nullable value so a stream can emit it. isPresent tells whether it holds one, and
 * toString prints, for example, "Holder(null)".
 */
package events

/**
 * Carries a value that may be absent through a stream, which can't emit null itself.
 */
class Holder<T>(val value: T?) {
    val isPresent: Boolean
        get() = value != null

    override fun toString(): String = "Holder($value)"
}
