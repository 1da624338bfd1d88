package util

/** Null-safe helpers for comparing objects. */
object ObjectUtils {
    /** True when both are null or [a] equals [b]. */
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a === b || (a != null && a == b)
}
