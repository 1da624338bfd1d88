/*
 * Answers are plain lookups over a parsed VAST model: each public call walks the linear creatives
 * gathered by one private helper and either flattens their lists or picks a first or best value.
 * The get-prefixed functions forward to the plainer names, so both spellings give identical
 * results. Media selection narrows the files in passes, each falling back to the previous set when
 * it would leave nothing.
 */
package ads

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

/**
 * Reads what the players need from a video ad's VAST document: the tracking URLs of the playback
 * events, where a click goes and who is told of it, and the video file to play. Every answer is
 * taken from the linear creatives of the document's ad, and is null (or empty) when it has none.
 */
object VastUtils {

    /** Largest video width worth downloading for a phone or tablet screen. */
    private const val MAX_MEDIA_WIDTH = 1920

    /**
     * Null at any level (no document, no ad, no creatives) gives an empty list, and creatives
     * without a linear part are dropped, so callers need no null checks.
     */
    private fun linears(vast: Vast?): List<Vast.Linear> =
        vast?.ad?.creatives.orEmpty().mapNotNull { it.linear }

    /** The tracking URLs of the playback events (start, quartiles, pause...) of all creatives. */
    @JvmStatic
    fun trackingUrls(vast: Vast?): List<Tracking>? =
        linears(vast).flatMap { it.trackingEvents.orEmpty() }.takeIf { it.isNotEmpty() }

    /** The same as [trackingUrls]. */
    @JvmStatic
    fun getTrackingEvents(vast: Vast?): List<Tracking>? = trackingUrls(vast)

    /** The URLs to request when the video is clicked. */
    @JvmStatic
    fun clickTrackingUrls(vast: Vast?): List<String>? =
        linears(vast).flatMap { it.videoClicks?.clickTracking.orEmpty() }.takeIf { it.isNotEmpty() }

    /** The same as [clickTrackingUrls]. */
    @JvmStatic
    fun getClickUrls(vast: Vast?): List<String>? = clickTrackingUrls(vast)

    /** The page a click on the video opens (the first creative that names one). */
    @JvmStatic
    fun clickThroughUrl(vast: Vast?): String? =
        linears(vast).firstNotNullOfOrNull { it.videoClicks?.clickThrough?.takeIf { url -> url.isNotBlank() } }

    /** The same as [clickThroughUrl]. */
    @JvmStatic
    fun getClickTrackers(vast: Vast?): String? = clickThroughUrl(vast)

    /** The same as [bestMediaFile]. */
    @JvmStatic
    fun selectMediaFile(mediaFiles: List<MediaFile>?): MediaFile? = bestMediaFile(mediaFiles)

    /**
     * The file to play among [mediaFiles]: MP4 files are preferred (the platform player plays them
     * everywhere), then the widest one up to [MAX_MEDIA_WIDTH] pixels, then the higher bit rate.
     * Files without an address are skipped; null when none is left.
     */
    @JvmStatic
    fun bestMediaFile(mediaFiles: List<MediaFile>?): MediaFile? {
        val playable = mediaFiles.orEmpty().filter { !it.uri.isNullOrBlank() }
        if (playable.isEmpty()) return null
        // A file counts as MP4 by its declared type or by its address ending in .mp4 once any
        // query string is cut, so "clip.mp4?sig=1" qualifies; uri is non-blank here because of the
        // filter above.
        val mp4 = playable.filter { it.type.equals("video/mp4", ignoreCase = true) || it.uri!!.substringBefore('?').endsWith(".mp4", ignoreCase = true) }
        val candidates = mp4.ifEmpty { playable }
        // A width of 0 or above 1920 falls out; if every file does, all candidates stay and the
        // widest, even a 3840 one, wins.
        val fitting = candidates.filter { it.width in 1..MAX_MEDIA_WIDTH }.ifEmpty { candidates }
        // Width decides first and bit rate breaks ties: among MP4s of 1280 at 800, 1280 at 1500
        // and 3840 wide, the 3840 is cut and 1280 at 1500 is returned; the list cannot be empty
        // here, so maxWith does not throw.
        return fitting.maxWith(compareBy<MediaFile>({ it.width }, { it.bitrate }))
    }
}
