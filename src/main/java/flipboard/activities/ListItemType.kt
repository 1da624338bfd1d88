package flipboard.activities

/**
 * The row kinds of the video list. VideoListAdapter uses the ordinal as the RecyclerView view type
 * and turns it back with values(), so each kind maps to one view holder.
 */
enum class ListItemType {
    CURRENT_VIDEO_INFO,
    HEADER,
    VIDEO_ITEM,
    NO_MORE_VIDEOS
}
