/*
 * A plain holder for one VAST media file: its public fields are set directly, and the getters
 * return them unchanged.
 */
package flipboard.model;

/**
 * One video file of a VAST creative: where it is ({@link #uri}), its mime type, its size in
 * pixels and its bit rate in kbit/s (0 when unknown).
 */
public class MediaFile {
    public String uri;
    public String type;
    public int width;
    public int height;
    /**
     * An int, so 0 serves as both the default and the unknown value.
     */
    public int bitrate;

    public String getUri() {
        return uri;
    }

    public String getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }
}
