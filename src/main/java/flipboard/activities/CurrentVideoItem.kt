/*
 * Wraps one VideoItem as a list row of type CURRENT_VIDEO_INFO.
 */
package flipboard.activities

import flipboard.model.FeedItem
import video.VideoItem

class CurrentVideoItem(val videoItem: VideoItem<FeedItem>) : ListItem(ListItemType.CURRENT_VIDEO_INFO)
