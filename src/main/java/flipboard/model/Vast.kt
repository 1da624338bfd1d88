/*
 * Models a VAST ad as nested nullable holders: Vast holds an Ad, the Ad holds Creatives, and each
 * Creative may hold a Linear with media files, tracking events and click URLs. Any level may be
 * null, so a reader must check each step down.
 */
package flipboard.model

/**
 * The part of a video ad's VAST document the app reads: the [ad] with the URLs to request when
 * it is shown, and its creatives (the video files, with their tracking and click URLs). The
 * getX functions serve callers that read the document the Java way.
 */
class Vast(
    var ad: Vast.Ad? = null,
) {
    /**
     * A property named ad already compiles to a JVM getter getAd, so this function is renamed adOf
     * on the JVM to avoid a clash; Java callers can use either.
     */
    @JvmName("adOf")
    fun getAd(): Ad? = ad

    /** One ad of the document; [impression] holds its impression tracking URLs. */
    class Ad(
        var impression: List<String>? = null,
        var creatives: List<Creative>? = null,
    ) {
        /**
         * Renamed on the JVM for the same reason as adOf.
         */
        @JvmName("creativesOf")
        fun getCreatives(): List<Creative>? = creatives
    }

    /** A creative of the ad; video ads have a [linear] (played in line) one. */
    class Creative(
        var linear: Linear? = null,
    ) {
        /**
         * Renamed on the JVM for the same reason as adOf.
         */
        @JvmName("linearOf")
        fun getLinear(): Linear? = linear
    }

    /** A linear creative: the video files, the tracking URLs of playback events and the click URLs. */
    class Linear(
        var mediaFiles: List<MediaFile>? = null,
        var trackingEvents: List<Tracking>? = null,
        var videoClicks: VideoClicks? = null,
    ) {
        /**
         * Renamed on the JVM for the same reason as adOf.
         */
        @JvmName("mediaFilesOf")
        fun getMediaFiles(): List<MediaFile>? = mediaFiles
    }

    /** Where a click on the video goes ([clickThrough]) and the URLs told of the click ([clickTracking]). */
    class VideoClicks(
        var clickThrough: String? = null,
        var clickTracking: List<String>? = null,
    )
}
