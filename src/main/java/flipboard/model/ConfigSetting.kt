package flipboard.model

/**
 * The app settings the server sends in config.json. Every field has the value used when the
 * server leaves it out.
 */
class ConfigSetting {
    /**
     * Whether Flap answers are checked for the server's order to reset the user (sign the app out
     * locally because the account is no longer valid).
     */
    var enableResetUserInterceptor: Boolean = false

    /** A "happy user" has had no crash for at least this many days... */
    var happyUserMinimumDaysSinceLastCrash: Int = 7

    /** ...has opened at least this many item detail views since the last crash... */
    var happyUserMinimumDetailViewsSinceLastCrash: Int = 10

    /** ...and, when this is set, uses a locale of their own (not the fallback one). */
    var happyUserHasOwnLocale: Boolean = false

    /** An active user launched the app at least this many times in the last period... */
    var activeUserMinimumAppUsesLastPeriod: Int = 3

    /** ...which is this many days long. */
    var activeUserMinimumAppUsesPeriod: Int = 30

    /**
     * The largest difference between an image's aspect ratio and its container's for the image
     * to be shown full bleed.
     */
    var imageMaxFullBleedRatioDifference: Float = 0.2f

    /** Hosts (with or without "www.") whose article images may not be saved. */
    var photoSaveDomainBlacklist: List<String> = emptyList()

    /** Whether search offers a story tab and story results. */
    var enableStorySearch: Boolean = true

    /**
     * Accounts with a uid up to this one (older accounts, and the signed-out uid 0) keep the
     * classic home and are left out of home experiments.
     */
    var noDynamicHomeMinimumUidV2: Long = 0

    /**
     * How long, in seconds, cached sections and static files (config.json, contentGuide.json)
     * stay fresh before they are fetched again; 0 or less means one hour.
     */
    var refetchSectionsAndConfigJSONBackgroundDuration: Long = 3600

    /** Whether articles may be opened in the app's reader view. */
    var readerEnabled: Boolean = true

    /** Locales (as Locale.toString(), e.g. "ja_JP") in which the reader view is not offered. */
    var readerLocaleBlacklist: List<String> = emptyList()

    /** Whether a first visit shows the tooltip that introduces the reader view. */
    var readerEduEnabled: Boolean = true

    /** Whether the cover stories feed offers "personalize" to every user. */
    var enablePersonalizeForYou: Boolean = false

    /** Whether notifications are fetched grouped (one entry per group of like events). */
    var enableGroupNotification: Boolean = false

    /** The sections shown as next-generation (NGL) feeds, and their layout. */
    var nglFeedConfigs: List<NglFeedConfig>? = null

    /** The NGL feed configs; an empty list when the config names none. */
    fun getNGLFeedConfigs(): List<NglFeedConfig> = nglFeedConfigs ?: emptyList()

    /** Whether the "thanks" (premium) service is offered at all. */
    var showThanks: Boolean = false

    /** Whether "thanks" is offered on devices outside its whitelist of models. */
    var showThanksForNonSamsungDevices: Boolean = false

    /** The page where copyright infringement is reported. */
    var copyrightUrl: String = "https://flipboard.com/copyright"

    /** The page where trademark infringement is reported. */
    var trademarkUrl: String = "https://flipboard.com/trademark"

    /** Whether the time brand-safety checks take is reported as performance traces. */
    var enableBrandSafetyPerformanceTracking: Boolean = false

    /** How many seconds the video player counts down before playing the next video. */
    var playerAutoPlayCountDownSeconds: Long = 5
}
