package utils

/**
 * Small string helpers.
 */
object StringUtil {
    /** [value] itself, or null when it is null, empty or only whitespace. */
    @JvmStatic
    fun nullIfBlank(value: String?): String? = value?.takeIf { it.isNotBlank() }
}
