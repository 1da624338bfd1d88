package video

import app.feed.video.BaseVideo

/** A playable video of the feed (a direct video file or a hosted one), as the video lists take it. */
typealias Video<T> = BaseVideo<T>
