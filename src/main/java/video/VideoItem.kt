package video

import app.feed.video.BaseVideo

/**
 * A playable video made from a feed item (a direct video or a YouTube one), as the video list
 * shows it; [T] is the raw item it was made from.
 */
typealias VideoItem<T> = BaseVideo<T>
