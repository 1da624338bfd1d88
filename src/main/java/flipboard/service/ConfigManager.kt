/*
 * Holds one process-wide ConfigManager, created eagerly in the companion. The setting is volatile,
 * so a value the config loader writes on one thread is seen by readers on other threads.
 */
package flipboard.service

/**
 * Settings the server sends in the app's config. Each starts at the value the app ships with and
 * is replaced when the config is loaded.
 */
class ConfigManager private constructor() {

    /**
     * Format of the Referer sent with pages opened in the app's web views and browser tabs; %s is
     * the escaped page URL.
     */
    @Volatile
    var webViewRefererString: String = DEFAULT_WEB_VIEW_REFERER

    companion object {
        const val DEFAULT_WEB_VIEW_REFERER = "android-app://flipboard.app/?url=%s"

        private val instance = ConfigManager()

        @JvmStatic
        fun getInstance(): ConfigManager = instance
    }
}
