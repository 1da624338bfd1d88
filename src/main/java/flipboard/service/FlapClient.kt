/*
 * Holds no client of its own: the private constructor keeps it from being created, and it only
 * groups two callback types, one for section actions and one for the outcome of a Flap request.
 */
package flipboard.service

/**
 * Types shared by the callers of the Flap API. The client itself is [FlipboardApiService]
 * (FlipboardManager.flapClient): Retrofit over OkHttp against [FlipboardApi], at the base URL of
 * [FlapBaseUrlOverride].
 */
class FlapClient private constructor() {
    /**
     * Told the outcome of an action on a section, such as removing a contributor.
     */
    interface SectionActionCallback<T> {
        fun onSuccess(result: T)
        fun onFailure(message: String)
    }

    /**
     * Told the outcome of a Flap request: [notifySuccess] with the result, or [notifyFailure] with
     * the server's (or the network's) message.
     */
    abstract class DefaultObserver<T> {
        abstract fun notifySuccess(result: T)
        abstract fun notifyFailure(msg: String)
    }
}
