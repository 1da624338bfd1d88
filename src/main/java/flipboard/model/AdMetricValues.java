/*
 * Holds an ad's tracking URLs as public strings, one per event, and is Serializable so it can be
 * kept along with the ad. Callers read a field directly or through the few getters and request the
 * URL when its event happens; a null field leaves that event with nothing to request. Video
 * progress uses the five impression fields, which getImpressionForPosition reaches by a quarter
 * index instead of by name.
 */
package flipboard.model;

/**
 * The tracking URLs of an ad, one per event the ad server wants to hear about: the app requests
 * the URL when the event happens (the ad was viewed, a video paused or looped, the ad was
 * expanded, flipped or liked, or shown in an unsafe position).
 */
public class AdMetricValues implements java.io.Serializable {
    public String viewed;
    public String display;
    public String tap_to_expand;
    public String collapse;
    public String loops;
    public String rewind;
    public String pause;
    public String playback_duration;
    public String like;
    public String flip;
    public String ad_unsafe_position;

    /** Requested when the user follows the section the ad promoted. */
    public String follow;

    public String getFollow() {
        return follow;
    }

    /** Requested when the user unfollows the section the ad promoted. */
    public String unfollow;

    public String getUnfollow() {
        return unfollow;
    }

    public String getViewed() {
        return viewed;
    }

    public String getTap_to_expand() {
        return tap_to_expand;
    }

    public String getLoops() {
        return loops;
    }

    public String getPlayback_duration() {
        return playback_duration;
    }

    public String getLike() {
        return like;
    }

    /** Video playback reached its start, first quartile, midpoint, third quartile, end. */
    public String impression_0;
    public String impression_25;
    public String impression_50;
    public String impression_75;
    public String impression_100;

    /**
     * The URL of the video playback quarter [quarter] (0 the start, 1 to 3 the quartiles, 4 the
     * end), or null when the ad doesn't track it.
     */
    public String getImpressionForPosition(int quarter) {
        // Quarter 2 maps to impression_50, the midpoint. Any index outside 0 to 4, negatives
        // included, falls to the default and yields null.
        switch (quarter) {
            case 0: return impression_0;
            case 1: return impression_25;
            case 2: return impression_50;
            case 3: return impression_75;
            case 4: return impression_100;
            default: return null;
        }
    }
}
