/*
 * Only groups callback interfaces; the private constructor keeps it from being created. The two
 * interfaces differ in their method names and in whether the failure message may be null.
 */
package flipboard.service

/**
 * Callback types of the older Flap service calls (magazine edits, cover resets, contributor
 * changes): each call reports its outcome once, on the thread the response arrives on.
 */
class FlapService private constructor() {

    /** Told the result of a request, or the error message when it failed. */
    interface ResultCallback<T> {
        fun onSuccess(result: T)
        fun onError(message: String)
    }

    /** Told the outcome of an action on a section, such as a contributor leaving it. */
    interface SectionActionCallback<T> {
        fun notifySuccess(result: T)
        fun notifyFailure(message: String?)
    }
}
