// Stand-in for Google Mobile Ads' NativeAdView (com.google.android.gms.ads.nativead), an ad service that is not rebuilt here.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame a native ad is shown in: the app tells it which of its views show which asset, so
 * clicks on them count as clicks on the ad. Without the ad SDK, a click on a registered view
 * opens nothing by itself; the app's own click handling stays in place.
 */
public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View advertiserView;
    private View iconView;
    private MediaView mediaView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View getHeadlineView() { return headlineView; }
    public void setHeadlineView(View view) { headlineView = view; }
    public View getBodyView() { return bodyView; }
    public void setBodyView(View view) { bodyView = view; }
    public View getCallToActionView() { return callToActionView; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public View getAdvertiserView() { return advertiserView; }
    public void setAdvertiserView(View view) { advertiserView = view; }
    public View getIconView() { return iconView; }
    public void setIconView(View view) { iconView = view; }

    public MediaView getMediaView() { return mediaView; }

    /** The view that shows the ad's media; it gets the media of the ad shown. */
    public void setMediaView(MediaView view) {
        mediaView = view;
        if (view != null) {
            view.setMediaContent(nativeAd != null ? nativeAd.getMediaContent() : null);
        }
    }

    public NativeAd getNativeAd() { return nativeAd; }

    /** The ad shown; its media goes to the media view. */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (mediaView != null) {
            mediaView.setMediaContent(ad != null ? ad.getMediaContent() : null);
        }
    }

    /** Frees the ad shown. */
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = null;
    }
}
