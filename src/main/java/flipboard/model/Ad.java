/*
 * Holds one ad as the ad server describes it, using the server's JSON field names, together with
 * state the app adds while placing and reporting it; transient fields are not part of the
 * serialized form. Helper methods classify the ad from ad_type, sub_type, the mediation adapter
 * name and the wrapped item's MRAID size, and isValid decides which ads can be placed at all.
 * Asset picks and fits the image: getBestAssetToDisplay chooses an asset by aspect ratio,
 * getScaleFactor sizes it, and getHotspotScreenRectF maps its hot spots with that same scale, so
 * all three must be given the same view size.
 */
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
    /**
     * The wrapped item carries the MRAID flag and size that isMraidOfSize reads, and isValid
     * refuses an ad without it.
     */
    public FeedItem item;
    /** The feed page the ad is to be placed on; moved later when it can't be placed there. */
    public int page;
    /** Tracking URLs for the ad's events. */
    public AdMetricValues metric_values;

    /** URLs to request when the ad is shown (its impression). */
    public java.util.List<String> impression_tracking_urls;
    /** Whether the ad's creative embeds the Open Measurement SDK itself (its session is made here). */
    public boolean opensdk_preembedded;

    /**
     * Getter for metric_values, for callers that go through methods rather than the public field.
     */
    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    /** A sub-kind of the ad: "dfp_redirect" (the ad server passes the slot to GAM), "dfp_video", "third_party". */
    public String sub_type;
    /** The slot (feed position) the ad was requested for. */
    public int position;
    /** How many feed items must pass after the previous ad before this one may be placed. */
    public int min_items_before_shown;
    /** Where the ad landed among the feed's items, counted when it scrolled into view. */
    public transient int placementIndex = -1;
    /** The remote id of the section the ad was shown in. */
    public transient String sectionId;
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
    /** Whether a tap on the ad opens its deep link (an app's screen) instead of the item it wraps. */
    public boolean deeplink_clicks;
    public java.util.List<String> click_tracking_urls;
    /** The URL of the brand safety keys of the ad (what it must not be shown next to); null when it has none. */
    public String brandsafety;

    /**
     * The class of the mediation adapter that filled the slot for GAM, as the Google SDK reports
     * it; null when GAM filled the slot itself or did not fill it.
     */
    public String mediationAdapterClassName;

    /** The companion (full-screen) ad requested for a promoted collection or storyboard; null when it has none. */
    public flipboard.service.AdService.AdHolder dfp_companion_ad;
    /** The remote id and type of the promoted collection (franchise) the ad carries. */
    public String franchiseId;
    /**
     * Paired with franchiseId; both stay null when the ad carries no promoted collection.
     */
    public String franchiseType;
    /** The video of a video ad, as the ad server describes it. */
    public VideoInfo video_info;

    /** A video ad's video: its URL, tracking values and orientation. */
    public static class VideoInfo {
        /**
         * The video's address and its own tracking values, kept apart from the ad's metric_values.
         */
        public String url;
        public AdMetricValues metric_values;
        /**
         * Whether the video is portrait rather than landscape.
         */
        public boolean vertical;
    }

    /** Whether a third-party network filled the GAM slot through mediation (not Google itself). */
    public boolean isDfpMediationAd() {
        // A null or empty adapter name means no mediation, and a name under the admob adapter
        // package counts as filled by Google itself, so both give false.
        return mediationAdapterClassName != null && !mediationAdapterClassName.isEmpty()
                && !mediationAdapterClassName.startsWith("com.google.ads.mediation.admob");
    }

    /** Whether the ad is a 300x250 (medium rectangle) MRAID banner. */
    public boolean is300x250Mraid() {
        // Matches the exact size only; a 320x250 MRAID item gives false.
        return isMraidOfSize(300, 250);
    }

    /** Whether the ad is a 300x600 (half page) MRAID banner. */
    public boolean is300x600Mraid() {
        return isMraidOfSize(300, 600);
    }

    private boolean isMraidOfSize(int width, int height) {
        // Requires an item, its MRAID flag and a size; any of them missing gives false rather than
        // an exception.
        return item != null && item.isMraid() && item.size != null
                && item.size.getWidth() == width && item.size.getHeight() == height;
    }

    /** Whether the ad is a VAST video ad. */
    public boolean isVast() {
        // Either field may carry "vast", so a standard ad_type with a vast sub_type still counts
        // as VAST.
        return "vast".equals(ad_type) || "vast".equals(sub_type);
    }

    /** Whether the ad is a video ad served by GAM (whose tracking GAM does itself). */
    public boolean isDfpVideoAd() {
        // Decided by sub_type alone, whatever ad_type says.
        return "dfp_video".equals(sub_type);
    }

    /** Whether the ad comes from a third-party ad network the app has no renderer for. */
    public boolean isThirdPartyNetworkAd() {
        // Decided by sub_type alone, like isDfpVideoAd.
        return "third_party".equals(sub_type);
    }

    /** Whether the ad is of a kind the app can place: a standard, native or VAST ad with its item. */
    public boolean isValid() {
        // A VAST ad with an item is valid even when its ad_type is neither standard nor native.
        return item != null && ("standard".equals(ad_type) || "native".equals(ad_type) || isVast());
    }

    /** Ads shown together with this one (in a storyboard), each at the place its index names. */
    public java.util.List<CompanionAd> companion_ads;

    /**
     * A companion of an ad: [companion_ad] goes before the storyboard entry of the item at
     * [index]; an index of -3 puts it at the end.
     */
    public static class CompanionAd {
        /**
         * The position in the storyboard to insert before, or -3 for the end.
         */
        public int index;
        /**
         * A full Ad of its own, so it has its own assets and tracking.
         */
        public Ad companion_ad;
    }

    /** The images the ad can be shown with, in several sizes. */
    public java.util.List<Asset> assets;

    /** A tappable area of an asset, in the asset's own pixels, and where a tap on it leads. */
    public static class HotSpot {
        /**
         * x and y are the hot spot's top-left corner in asset pixels; getHotspotScreenRectF scales
         * them to the screen.
         */
        public int x;
        public int y;
        public int width;
        public int height;
        /**
         * Where a tap leads, with the URLs the tap is reported to.
         */
        public String click_url;
        public java.util.List<String> click_tracking_urls;
        /** The URL requested to report a tap on the hot spot (with [click_tracking_urls]). */
        public String click_value;
        /** Whether a tap on the hot spot plays the ad's video (when it has one) instead of opening [click_url]. */
        public boolean video_supported;
    }

    /** The call-to-action buttons shown over the ad's image; null when it has none. */
    public ButtonInfo button_info;

    /**
     * Getter for button_info; null when the ad has no buttons.
     */
    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    /** The call-to-action buttons of an ad, laid out side by side in the order given. */
    public static class ButtonInfo {
        /**
         * The order of this list is the left-to-right order of the buttons.
         */
        public java.util.List<Button> buttons;
        /** The buttons' fill and text colours as "#rrggbb" (or "#aarrggbb"); null for the default look. */
        public String background_color;
        /**
         * Same format as background_color; null keeps the default text colour.
         */
        public String text_color;
    }

    /**
     * One call-to-action button: its [title], and what a tap does: play the ad's video when
     * [play_video] is set and the ad has one, else open [click_url], reporting the tap to
     * [click_value] and [click_tracking_urls] (the ad's own tracking URLs when null).
     */
    public static class Button {
        /**
         * The label shown on the button.
         */
        public String title;
        public String click_url;
        public String click_value;
        public java.util.List<String> click_tracking_urls;
        /**
         * Ignored when the ad has no video, in which case click_url opens.
         */
        public boolean play_video;
    }

    /**
     * One image of an ad: its [url] (or a [drawable] made on the device), its size in pixels, the
     * hot spots on it, whether it may be letterboxed rather than cropped to fill the view, and
     * whether it is the end frame of a video ad.
     */
    public static class Asset {
        /**
         * Address of the image; null when drawable is made on the device.
         */
        public String url;
        public int width;
        public int height;
        /**
         * Chooses between min and max in getScaleFactor.
         */
        public boolean allowLetterbox;
        /**
         * Used by getBestAssetToDisplay to keep end frames apart from the other images.
         */
        public boolean end_frame;
        public java.util.List<HotSpot> hot_spots;
        /**
         * Transient, so a drawable made on the device never enters the serialized ad.
         */
        public transient android.graphics.drawable.Drawable drawable;

        /**
         * How much the asset is scaled to show in a view of [viewWidth] x [viewHeight]: fitted
         * inside when it may be letterboxed, else filling the view (cropped).
         */
        public float getScaleFactor(int viewWidth, int viewHeight) {
            // A zero or negative size would divide by zero, so the asset is left unscaled.
            if (width <= 0 || height <= 0) {
                return 1f;
            }
            // With a 600x400 asset in a 300x300 view, scaleX is 0.5 and scaleY is 0.75.
            float scaleX = viewWidth / (float) width;
            float scaleY = viewHeight / (float) height;
            // Letterboxing takes 0.5 (300x200, whole image visible); otherwise 0.75 gives 450x300,
            // filling the view and cropping the sides.
            return allowLetterbox ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        }

        /** Where [hotSpot] lies on screen when the asset is scaled by [scaleFactor] and centred in the view. */
        public android.graphics.RectF getHotspotScreenRectF(HotSpot hotSpot, float scaleFactor, int viewWidth, int viewHeight) {
            // The offset turns negative when the scaled asset overflows the view; at 0.75 a
            // 450-wide asset in a 300-wide view gives -75.
            float offsetX = (viewWidth - width * scaleFactor) / 2f;
            float offsetY = (viewHeight - height * scaleFactor) / 2f;
            // Continuing that case, a hot spot at x=100 lands at -75 + 75 = 0, the view's left
            // edge.
            float left = offsetX + hotSpot.x * scaleFactor;
            float top = offsetY + hotSpot.y * scaleFactor;
            // Width and height scale by the same factor as the corner, so the rectangle keeps its
            // shape.
            return new android.graphics.RectF(left, top, left + hotSpot.width * scaleFactor, top + hotSpot.height * scaleFactor);
        }
    }

    /**
     * The asset that suits a view of [viewWidth] x [viewHeight] best: the one whose shape is
     * closest to the view's, the larger one on a tie. With [useNewEndFrameImage] the end-frame
     * assets are picked from (when there are any), else the others. Null without assets.
     */
    public Asset getBestAssetToDisplay(int viewWidth, int viewHeight, boolean useNewEndFrameImage) {
        // Null or empty assets yield null, so callers must handle a missing image.
        if (assets == null || assets.isEmpty()) {
            return null;
        }
        java.util.List<Asset> candidates = new java.util.ArrayList<>();
        for (Asset asset : assets) {
            // Only non-null assets whose end_frame flag matches the request qualify at first.
            if (asset != null && asset.end_frame == useNewEndFrameImage) {
                candidates.add(asset);
            }
        }
        // With no match, every non-null asset competes, so an ad without end frames still shows an
        // image.
        if (candidates.isEmpty()) {
            for (Asset asset : assets) {
                if (asset != null) {
                    candidates.add(asset);
                }
            }
        }
        // Reached when the list holds only nulls.
        if (candidates.isEmpty()) {
            return null;
        }
        // An unmeasured view has no ratio to compare, so the first candidate is returned.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return candidates.get(0);
        }
        float viewRatio = viewWidth / (float) viewHeight;
        Asset best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Asset asset : candidates) {
            // An asset with zero height takes the view's own ratio, giving it a distance of 0.
            float ratio = asset.height > 0 ? asset.width / (float) asset.height : viewRatio;
            float distance = Math.abs(ratio - viewRatio);
            // For a 300x250 view (ratio 1.2), assets of 300x250 and 600x500 tie at 0 and the
            // larger 600x500 wins, while a 320x50 asset (6.4) loses; on equal area the earlier one
            // stays.
            if (best == null || distance < bestDistance
                    || (distance == bestDistance && asset.width * asset.height > best.width * best.height)) {
                best = asset;
                bestDistance = distance;
            }
        }
        return best;
    }
}
