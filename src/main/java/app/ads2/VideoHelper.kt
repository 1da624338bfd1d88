package app.ads2

/**
 * Shared pieces of the video players.
 */
object VideoHelper {
    /** The log channel of video playback ("video"), off unless switched on. */
    val log: Logger = Logger.getOrCreate("video")
}
