package app.config

import android.content.SharedPreferences

/**
 * ServerConfig implementation
 *
 * A preference can override the base URL.
 */
class ServerConfigImpl(
    private val settingsSharedPrefs: SharedPreferences,
    private val defaultBaseUrl: String,
) : ServerConfig {
    /**
     * Base URL for backend
     */
    override val baseUrl: String
        get() {
            // A preference may override the base URL
            val serverUrlOverride = getBaseUrlOverride()
            // Any stored string is used as is; only an absent key falls back to defaultBaseUrl.
            return serverUrlOverride ?: defaultBaseUrl
        }

    /**
     * Off unless the key has been written as true.
     */
    override val isServerTracingEnabled: Boolean
        get() = settingsSharedPrefs.getBoolean(FORCE_ENABLE_SERVER_TRACING, false)

    /**
     * Reads the base URL override from the preferences.
     */
    fun getBaseUrlOverride(): String? {
        // Read on each call, so a changed override applies without rebuilding this object.
        val host = settingsSharedPrefs.getString("pref_key_flap_base_url_override", null)
        return host
    }

    companion object {
        // Server tracing override
        private const val FORCE_ENABLE_SERVER_TRACING = "force_enable_server_tracing"
    }

}
