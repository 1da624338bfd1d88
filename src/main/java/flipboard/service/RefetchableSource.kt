/*
 * Sealed base holding a refetch flag, fixed at construction and private.
 */
package flipboard.service

sealed class RefetchableSource {
    private val shouldScheduleRefetch: Boolean

    constructor(shouldScheduleRefetch: Boolean) {
        this.shouldScheduleRefetch = shouldScheduleRefetch
    }
}
