/*
 * Sorts a video URL into a player kind. Unparseable or non-http(s) URLs are invalid. A YouTube
 * host or service is classified by its "v" parameter and host. Any other URL is a native stream or
 * a web page.
 */
package app.ads2

import android.net.Uri

/**
 * Decides which player a video URL opens in: the in-app YouTube player, the YouTube app, a web
 * view, or the app's own (native) player for direct video streams.
 */
object VideoUrlClassifier {

    enum class VideoUrlKind {
        /** A YouTube watch page with a "v" parameter, played in the in-app YouTube player. */
        YOUTUBE_API,
        /** A mobile YouTube watch page, handed to the YouTube app. */
        YOUTUBE_APP,
        /** Any other YouTube page (embeds, channels...), opened as a web page. */
        YOUTUBE_WEBVIEW,
        /** A direct video stream the app's own player plays. */
        NATIVE,
        /** A web page that shows the video. */
        WEBVIEW,
        /** Not a URL any player can open. */
        INVALID
    }

    /**
     * Matched against the end of the lower-cased path, so the query doesn't count:
     * "/x/clip.MP4?sig=1" is native.
     */
    private val videoExtensions = listOf(".mp4", ".m4v", ".webm", ".3gp", ".m3u8", ".mpd", ".mov")

    /**
     * Classifies [videoUrl]. A [h264Url] or a video [mimeType] marks a direct stream; the
     * [service] "youtube" marks a YouTube item even when the URL's host is a short link.
     */
    fun classify(videoUrl: String, mimeType: String?, service: String?, h264Url: String?): VideoUrlKind {
        val uri = try {
            Uri.parse(videoUrl)
        } catch (e: Exception) {
            return VideoUrlKind.INVALID
        }
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https" || uri.host.isNullOrEmpty()) {
            return VideoUrlKind.INVALID
        }
        val host = uri.host!!.lowercase()
        // YouTube is checked before the stream hints, so a YouTube item never becomes NATIVE, even
        // with an h264Url.
        val isYoutube = host == "youtube.com" || host.endsWith(".youtube.com") || host == "youtu.be" || service == "youtube"
        if (isYoutube) {
            val hasVideoId = !uri.getQueryParameter("v").isNullOrEmpty()
            return when {
                hasVideoId && host.startsWith("m.") -> VideoUrlKind.YOUTUBE_APP
                hasVideoId -> VideoUrlKind.YOUTUBE_API
                else -> VideoUrlKind.YOUTUBE_WEBVIEW
            }
        }
        val path = uri.path?.lowercase() ?: ""
        return when {
            // Any h264Url wins. Next comes a video, HLS ("mpegurl") or DASH mime type, then the
            // file extension; otherwise the URL opens in a web view.
            h264Url != null -> VideoUrlKind.NATIVE
            mimeType != null && (mimeType.startsWith("video/") || mimeType.contains("mpegurl") || mimeType.contains("dash")) -> VideoUrlKind.NATIVE
            videoExtensions.any { path.endsWith(it) } -> VideoUrlKind.NATIVE
            else -> VideoUrlKind.WEBVIEW
        }
    }
}
