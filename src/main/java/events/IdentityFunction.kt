/*
 * An RxJava Function that returns its argument itself, unchanged and uncopied.
 */
package events

import io.reactivex.functions.Function

/**
 * Answers its input unchanged; used to flatten a stream of lists into their elements.
 */
class IdentityFunction<T> : Function<T, T> {
    override fun apply(t: T): T = t
}
