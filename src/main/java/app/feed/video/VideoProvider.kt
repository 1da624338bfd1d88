/*
 * Three providers, with lowercase constant names so that name equals the server id.
 */
package app.feed.video

/**
 * The services content and accounts come from; an entry's [name] is the service id the server
 * uses ("flipboard").
 */
enum class VideoProvider {
    flipboard,
    youtube,
    vimeo,
}
