package app.config

/**
 * Supplies the User-Agent header for the app's HTTP requests.
 */
interface UserAgentProvider {
    /** The full user agent, or null when the system one can't be read. */
    val userAgent: String?
}
