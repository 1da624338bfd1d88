package app.config

/**
 * ServerConfigImpl recomputes both members from preferences on every read.
 */
interface ServerConfig {
    val baseUrl: String

    /**
     * Checks if server-side tracing should be used.
     */
    val isServerTracingEnabled: Boolean
}
