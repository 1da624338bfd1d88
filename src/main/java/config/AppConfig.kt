package config

/**
 * Build-wide switches for code that has no injected [app.config.AppConfigProvider]. A release
 * build starts with debugging off and no variant; debug settings may switch either at run time.
 */
object AppConfig {

    /** When on, errors that observers would otherwise drop are printed. */
    @JvmStatic
    @Volatile
    var debugEnabled: Boolean = false

    /** Name of the build variant this app runs as, or null for the standard build. */
    @JvmStatic
    @Volatile
    var variant: String? = null

    /** True when the app runs as a named variant rather than the standard build. */
    @JvmStatic
    fun isVariantBuild(): Boolean = !variant.isNullOrEmpty()
}
