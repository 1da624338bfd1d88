package flipboard.model;

/**
 * An ad the ad server placed in a feed; [item] is the feed item that shows it.
 */
public class Ad {
    public FeedItem item;
    /** The feed page the ad is to be placed on; moved later when it can't be placed there. */
    public int page;
    /** Tracking URLs for the ad's events. */
    public AdMetricValues metric_values;

    /** URLs to request when the ad is shown (its impression). */
    public java.util.List<String> impression_tracking_urls;
    /** Whether the ad's creative embeds the Open Measurement SDK itself (its session is made here). */
    public boolean opensdk_preembedded;

    public AdMetricValues getMetricValues() {
        return metric_values;
    }
}
