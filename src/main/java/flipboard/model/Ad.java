package flipboard.model;

/**
 * An ad the ad server placed in a feed; [item] is the feed item that shows it.
 */
public class Ad {
    /** The ad_type of a placeholder ad that stands for "no ad in this slot". */
    public static final String TYPE_NO_AD = "no_ad";

    /** The ad server's id for the ad. */
    public int ad_id;
    /** The kind of ad ("standard", "native"...), as reported in usage. */
    public String ad_type;
    /** The Open Measurement verification scripts of the ad; null when it brings none. */
    public java.util.List<VendorVerification> vendor_verification_scripts;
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

    /** A sub-kind of the ad: "dfp_redirect" (the ad server passes the slot to GAM), "dfp_video", "third_party". */
    public String sub_type;
    /** The slot (feed position) the ad was requested for. */
    public int position;
    /** The GAM line item that filled the slot; null when GAM did not fill it or sent none. */
    public String lineItemId;
    /** The header-bidding price the ad server offered for the slot, passed on to GAM as FLCPM. */
    public String flcpm;
    /** The id of the ad server query that returned the ad, reported with ad feedback. */
    public String queryId;
    /** How long loading the ad took, in milliseconds (ad server, targeting and GAM time added up). */
    public long loadingTime;
    /** The value sent with the impression event. */
    public String impressionValue;
    /** Whether the impression of the ad was already reported, so it is reported once only. */
    public boolean impressionLogged;
    /** Why the ad was shown (or not), as logged with the impression, e.g. "GAM_nofill_<flcpm>". */
    public String impressionReason;
    /** The ad server's own ids for the ad and its order, and the bidder that won the slot. */
    public String flint_ad_id;
    public String orderId;
    public String flint_bidder;
    /** The URL requested when the ad is opened (its click), and further URLs told of the click. */
    public String click_value;
    public java.util.List<String> click_tracking_urls;
    /** The URL of the brand safety keys of the ad (what it must not be shown next to); null when it has none. */
    public String brandsafety;

    /**
     * The class of the mediation adapter that filled the slot for GAM, as the Google SDK reports
     * it; null when GAM filled the slot itself or did not fill it.
     */
    public String mediationAdapterClassName;

    /** Whether a third-party network filled the GAM slot through mediation (not Google itself). */
    public boolean isDfpMediationAd() {
        return mediationAdapterClassName != null && !mediationAdapterClassName.isEmpty()
                && !mediationAdapterClassName.startsWith("com.google.ads.mediation.admob");
    }

    /** Whether the ad is a 300x250 (medium rectangle) MRAID banner. */
    public boolean is300x250Mraid() {
        return isMraidOfSize(300, 250);
    }

    /** Whether the ad is a 300x600 (half page) MRAID banner. */
    public boolean is300x600Mraid() {
        return isMraidOfSize(300, 600);
    }

    private boolean isMraidOfSize(int width, int height) {
        return item != null && item.isMraid() && item.size != null
                && item.size.getWidth() == width && item.size.getHeight() == height;
    }

    /** Whether the ad is a VAST video ad. */
    public boolean isVast() {
        return "vast".equals(ad_type) || "vast".equals(sub_type);
    }

    /** Whether the ad is a video ad served by GAM (whose tracking GAM does itself). */
    public boolean isDfpVideoAd() {
        return "dfp_video".equals(sub_type);
    }

    /** Whether the ad comes from a third-party ad network the app has no renderer for. */
    public boolean isThirdPartyNetworkAd() {
        return "third_party".equals(sub_type);
    }

    /** Whether the ad is of a kind the app can place: a standard, native or VAST ad with its item. */
    public boolean isValid() {
        return item != null && ("standard".equals(ad_type) || "native".equals(ad_type) || isVast());
    }
}
