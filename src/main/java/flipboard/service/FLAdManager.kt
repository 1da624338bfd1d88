package flipboard.service

import util.Logger

/**
 * The names the feed screens use for the app's own ad server pieces: its log channel, the loaded
 * ads ([AdService.AdHolder]) and the kinds of impression reported for an ad.
 */
object FLAdManager {
    /** The log channel of ad placement in feeds. */
    @JvmField
    val log: Logger = Logger.getOrCreate("ads")

    /** A loaded ad, as [AdService] holds it. */
    typealias AdHolder = AdService.AdHolder

    /** What an impression report says about an ad that scrolled into view. */
    enum class ImpressionEvent {
        /** The ad was shown. */
        IMPRESSION,

        /** The slot scrolled into view but held no ad ("no-ad"): the impression was skipped. */
        SKIPPED,
    }
}
