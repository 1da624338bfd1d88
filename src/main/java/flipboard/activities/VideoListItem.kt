/*
 * A list row carrying a direct video for a feed item.
 */
package flipboard.activities

import flipboard.model.FeedItem
import app.feed.video.DirectVideo

class VideoListItem(val videoItem: DirectVideo<FeedItem>) : ListItem(ListItemViewType.VIDEO_ITEM)
