package flipboard.model;

/**
 * The tracking URLs of an ad, one per event the ad server wants to hear about: the app requests
 * the URL when the event happens (the ad was viewed, a video paused or looped, the ad was
 * expanded, flipped or liked, or shown in an unsafe position).
 */
public class AdMetricValues {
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
}
