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

    /**
     * Least time in seconds between two persistent video ads; 0 (the value without a server
     * setting) puts no cap on them.
     */
    var showPersistentVideoTimeoutSeconds: Int = 0

    /** A "happy user" has had no crash for at least this many days... */
    var happyUserMinimumDaysSinceLastCrash: Int = 7

    /** The fewest characters a new password may have. */
    var passwordMinLength: Int = 8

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

    /** Whether brand-safety targeting is sent for native ads shown with the system template. */
    var useBrandSafetyWithNativeSystemTemplateAds: Boolean = false

    /** Whether brand-safety targeting is sent for full-page banner ads. */
    var useBrandSafetyWithFullscreenBannerAds: Boolean = false

    /** Whether brand-safety targeting is sent for 300x250 banner ads. */
    var useBrandSafetyWith300x250BannerAds: Boolean = false

    /** Whether brand-safety targeting is sent for 300x600 banner ads. */
    var useBrandSafetyWith300x600BannerAds: Boolean = false

    /** The lowest app version (e.g. "4.3.4") brand-safety targeting is used from; null turns it off. */
    var adBrandSafetyMinAppVersion: String? = null

    /** Whether the button that reports an ad is hidden. */
    var disableAdReportButton: Boolean = false

    /** Whether ad reports are sent without the screenshot and ad data attachments. */
    var disableAdReportAttachmentUpload: Boolean = false

    /** In flipping layouts: how many pages apart ads are placed. */
    var adInsertionRange: Int = 8

    /** In scrolling (NGL) feeds: how many items apart ads are placed. */
    var adInsertionRangeNGL: Int = 8

    /** In flipping layouts: how many pages ahead an ad is requested. */
    var adPrep: Int = 2

    /** In scrolling (NGL) feeds: how many items ahead an ad is requested. */
    var adPrepNGL: Int = 4

    /** How many seconds the video player counts down before playing the next video. */
    var playerAutoPlayCountDownSeconds: Long = 5

    /** The read permissions asked for in a Facebook sign-in, separated by commas. */
    var facebookSingleSignOnReadPermissions: String = "public_profile,email"

    /** Whether signing in with a Samsung account is offered. */
    var enableSamsungSso: Boolean = false

    /** Partner variant: whether a home-screen shortcut to the full app is installed. */
    var installFlipboardShortcutFromBriefing: Boolean = false

    /** Partner variant: whether the full app's icon is shown in the app drawer. */
    var enableFlipboardIconInAppDrawerFromBriefing: Boolean = false

    /** Whether video (VAST) ads may be shown at all. */
    var enableVideoAds: Boolean = true

    /** How long a Google Ad Manager banner or native request may take, in seconds, before it fails. */
    var dfpMraidAdsTimeoutSeconds: Int = 10

    /** Whether Open Measurement (ad viewability) sessions are turned off. */
    var disableOpenMeasurementSDK: Boolean = false

    /** Whether Amazon header bidding is turned off, in the briefing and in the main app. */
    var disableAmazonTAMBriefing: Boolean = false
    var disableAmazonTAM: Boolean = false

    /**
     * The lowest app versions (version names) that request each Google Ad Manager format, in the
     * main app and in the briefing. A format whose version is not set is not requested.
     */
    var dfpMinAppVersionNative: String? = null
    var dfpMinAppVersionNativeBriefing: String? = null
    var dfpMinAppVersionNativeCustomTemplate: String? = null
    var dfpMinAppVersionNativeCustomTemplateBriefing: String? = null
    var dfpMinAppVersionFSACustomTemplate: String? = null
    var dfpMinAppVersionPromotedCollectionCustomTemplate: String? = null
    var dfpMinAppVersionPromotedStoryboardCustomTemplate: String? = null

    /** For banners, the lowest app version by banner size ("300x250", "300x600", "1x1"). */
    var dfpMinAppVersionBanner: Map<String, String> = emptyMap()
    var dfpMinAppVersionBannerBriefing: Map<String, String> = emptyMap()

    /** The VAST tag URL that preroll video ads are requested with; null when there are none. */
    var prerollVideoAdTag: String? = null

    /** The lowest app version (version name) that plays preroll video ads; none are played when not set. */
    var prerollVideoMinAppVersion: String? = null

    /** Videos shorter than this, in seconds, get no preroll ad. */
    var prerollVideoAdMinContentDuration: Int = 30

    /** The least time between two preroll ads, in seconds. */
    var prerollVideoAdPacingMinSecondsBetweenAds: Long = 300

    /** The chance, in percent, that a video that may get a preroll ad asks for one. */
    var prerollVideoAdPacingPercentToCallAd: Int = 50
}
