package flipboard.model;

/**
 * An item as the server sends it, seen only for its playable video: feed items and the video items
 * posts carry inline.
 */
public interface ItemFromServer {
    /** The video's H.264 stream, or null when the item has none. */
    String getH264URL();
}
