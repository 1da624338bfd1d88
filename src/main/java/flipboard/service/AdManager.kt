package flipboard.service

import callbacks.AdItemCallbacks
import flipboard.model.Ad
import viewability.AdSession

/**
 * Reports what happens to the ads of one feed to the ad server.
 */
class AdManager @JvmOverloads constructor(
    /** Whether the feed is the daily briefing, whose ads the ad server counts apart. */
    val isFromBriefing: Boolean = false,
) {
    /**
     * Reports that [ad] was shown: requests each of [urls] (its impression tracking URLs) and,
     * for an [AdService.ReportType.IMPRESSION], records it in the ad's measurement [session] too.
     * [callbacks] is the view showing the ad.
     */
    fun reportImpression(
        ad: Ad,
        urls: List<String>?,
        type: AdService.ReportType,
        session: AdSession?,
        callbacks: AdItemCallbacks,
    ) {
        urls?.forEach { url ->
            AdService.reportAdEvent(url, ad, true, true)
        }
        if (type == AdService.ReportType.IMPRESSION) {
            session?.startSession()
        }
        util.Logger.main.debug("impression of ad on page %d reported by %s", ad.page, callbacks.javaClass.simpleName)
    }

    companion object {
        /** Whether video ads may be placed: the server config allows them. */
        @JvmStatic
        fun isEnabled(): Boolean = ConfigSettingStore.getSetting().enableVideoAds

        /** Same as [isEnabled]: whether the server config allows video ads. */
        @JvmStatic
        fun isVideoAdsEnabled(): Boolean = isEnabled()
    }
}
