/*
 * Gathers the server-tunable settings into plain mutable fields, grouped by concern: feed and
 * search page sizes, thresholds that classify users as happy or active, reader and home options,
 * paths of legal and help pages, ad spacing and prefetch, brand-safety switches, per-format
 * minimum app versions for ads, preroll pacing, and the update and rate prompts. A few nullable
 * fields have accessors that supply a fallback. getNGLFeedConfigs turns null into an empty list,
 * and getCommunityGuidelinesURLString turns null into a default path. Several numbers use
 * sentinels instead of nullable types, such as -1 for no fetch override, 0 for no persistent video
 * cap and 0 or less for no update alert cap.
 */
package flipboard.model

/**
 * The app settings the server sends in config.json. Every field has the value used when the
 * server leaves it out.
 */
class ConfigSetting {
    /** How many topics a search in the customize sheet shows. */
    var forYouSearchTopicDisplayCount: Int = 6

    /** How many magazines a search in the customize sheet shows. */
    var forYouSearchMagazineDisplayCount: Int = 3

    /**
     * How many notifications one fetch of the notifications feed asks for; -1 (the value without
     * a server setting) leaves the feed's own page size.
     */
    var notificationFetchLimitOverride: Int = -1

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

    /** Whether users may invite friends to the topics they follow (with a Branch link). */
    var enableTopicInvites: Boolean = true

    /** Whether topics and boards offer "personalize" (picking their sub-topics). */
    var enablePersonalize: Boolean = true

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

    /** The pages of the terms of use and the privacy policy, as the server names them; null until it does. */
    var termsOfUseURLString: String? = null

    /**
     * The account help page (forgotten password, changing the account), as the server names it;
     * the default path until it does. Pages whose address holds it count as account help.
     */
    var accountHelpURLString: String = "/account-help"
    /**
     * Null until the server sends one. Unlike the account help and privacy partners paths, it has
     * no built-in default, and no accessor supplies one.
     */
    var privacyPolicyURLString: String? = null

    /** The page listing the partners the app shares data with (relative to the server's address). */
    var privacyPartnersURLString: String = "/privacy-partners"

    /**
     * The push notification settings the user can switch, by group (content, social); null when
     * the server offers none, and the notification settings screen then stays hidden.
     */
    var pushNotificationSettingsGrouped: PushNotificationSettingsGrouped? = null

    /** The title shown for each push notification setting, by setting name. */
    var pushNotificationSettingTitles: Map<String, String>? = null

    /** The page of the community guidelines, as the server names it; null until it does. */
    @JvmField
    var communityGuidelinesURLString: String? = null

    /** The page of the community guidelines, the server's or else the default path. */
    fun getCommunityGuidelinesURLString(): String = communityGuidelinesURLString ?: "/community-guidelines"

    /** The page where copyright infringement is reported. */
    var copyrightUrl: String = "https://flipboard.com/copyright"

    /** The page where trademark infringement is reported. */
    var trademarkUrl: String = "https://flipboard.com/trademark"

    /** Whether status items are drawn with the Compose status view. */
    var enableVenetiaNotes: Boolean = false

    /** Whether discovery modules may be laid out as a grid on one-item pages. */
    var enableDiscoModGrid: Boolean = true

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

    /** Whether taps on the empty space of a Google native ad stay untracked (only its texts, media and button open it). */
    var disableWhitespaceTapsInDFPNativeAds: Boolean = false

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
    /**
     * Main-app counterpart of the briefing flag above. Both are false by default, so bidding stays
     * on unless the server sets them.
     */
    var disableAmazonTAM: Boolean = false

    /**
     * The lowest app versions (version names) that request each Google Ad Manager format, in the
     * main app and in the briefing. A format whose version is not set is not requested.
     */
    var dfpMinAppVersionNative: String? = null
    /**
     * Checked in the briefing in place of dfpMinAppVersionNative, so native ads can start from
     * different versions in the two places.
     */
    var dfpMinAppVersionNativeBriefing: String? = null
    /**
     * Custom-template native ads in the main app; the briefing has its own field just below.
     */
    var dfpMinAppVersionNativeCustomTemplate: String? = null
    /**
     * Briefing counterpart of the custom-template version above.
     */
    var dfpMinAppVersionNativeCustomTemplateBriefing: String? = null
    /**
     * Main app only; no briefing counterpart is listed for this template.
     */
    var dfpMinAppVersionFSACustomTemplate: String? = null
    /**
     * Promoted collection template, main app only.
     */
    var dfpMinAppVersionPromotedCollectionCustomTemplate: String? = null
    /**
     * Promoted storyboard template, main app only.
     */
    var dfpMinAppVersionPromotedStoryboardCustomTemplate: String? = null

    /** For banners, the lowest app version by banner size ("300x250", "300x600", "1x1"). */
    var dfpMinAppVersionBanner: Map<String, String> = emptyMap()
    /**
     * Briefing counterpart of dfpMinAppVersionBanner, keyed by the same size strings. A size
     * missing from the map counts as not set, so the empty default requests no banners.
     */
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

    /**
     * Returning to the top of a feed from at least this many items down offers to undo the jump
     * (scroll back to where the user was).
     */
    var undoScrollToTopThreshold: Int = 10

    /**
     * When set, in-app messages such as "continue where you left off" are built locally instead of
     * being fetched from the user-comms API.
     */
    var disableUserCommsApi: Boolean = true

    /** Saved home page state older than this many seconds is not restored. */
    var maxStateRestoreAgeSeconds: Long = 1800

    /** The most sections the user may keep on the home carousel. */
    var maxFavoritesCount: Int = 30

    /** The image shown for a magazine that has none of its own; null when the server sets none. */
    var defaultMagazineImageURLString: String? = null

    /**
     * When the privacy policy last changed (seconds since the epoch); users who were not told of
     * that change yet are shown a notice once. 0 when the server names no change.
     */
    var privacyPolicyLastUpdated: Long = 0

    /**
     * Whether failed feed fetches caused by network errors (no host, timeouts, TLS, HTTP errors)
     * are reported too; other failures are always reported.
     */
    var logUpdateFeedFailuresCausedByNetworkErrors: Boolean = false

    /** How many items a refresh of a feed asks for. */
    var feedFetchInitialItemCount: Int = 30

    /** How many items one load-more of a feed asks for. */
    var feedFetchLoadMoreItemCount: Int = 30

    /** Whether feed streams are read with Gson's reader (else with the plain streaming parser). */
    var useGsonJsonReader: Boolean = true

    /** Whether the "less like this" options (unfollow, fewer topics, mute) are offered on items. */
    var enableLessLikeThis: Boolean = true

    /** The most entries the view history keeps; older ones are removed as new ones come in. */
    var historyMaxItemCount: Int = 500

    /** The newest version name of the app in the store; null when the server names none. */
    var appLatestVersion: String? = null

    /** The oldest version name still allowed to run; older builds must update. Null: no minimum. */
    var appMinimumVersion: String? = null

    /** Where the app can be updated (its store page); null when the server gives none. */
    var appDownloadURL: String? = null

    /** The store page where the app is rated; without it the rate prompt is never offered. */
    var appRatingURL: String? = null

    /** The most times the update alert is shown; 0 or less puts no cap on it. */
    var maxUpdateAlerts: Int = 3

    /** The update alert shows only after more than this many launches. */
    var minLaunchesToDisplayUpdate: Int = 3

    /** The most times the rate prompt is shown. */
    var maxTimesToDisplayRateMe: Int = 2

    /** Launches needed since the first recorded launch before the rate prompt is offered. */
    var minLaunchesToDisplayRateMe: Int = 10

    /** Seconds since the first recorded launch before the rate prompt is offered (7 days). */
    var minTimeToDisplayRateMe: Long = 7 * 24 * 60 * 60L

    /** Seconds after a "later" answer before the rate prompt is offered again (14 days). */
    var minTimeToDisplayRateMeAfterRateLater: Long = 14 * 24 * 60 * 60L

    /** Whether topic spaces with tabs always use the scrolling (next-generation) layout, whatever the user's layout setting. */
    var forceNglForTopicSpaces: Boolean = false
}
