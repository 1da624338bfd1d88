/*
 * An ad cell in a section feed. bindAd stores the ad holder and sets up the button group, and bind
 * records the feed item and opens a verification session. After each changed layout, layoutAsset
 * picks an asset sized to the view, shows it in the media view or a lazily added ImageView, and
 * maps its hot spots to screen rectangles that touch handling uses to launch video or open click
 * URLs. startTracking starts verification and counts updates to the shown ad until onViewed
 * reports the viewed time. bindAd has to run after inflation and before bind or the first layout,
 * since those read adData.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.events.DefaultObserver;
import androidx.palette.graphics.Palette;
import media.MediaViewUtil;
import io.reactivex.disposables.Disposable;
import app.ads2.ImageManager;
import app.ads2.VideoLauncher;
import app.ads2.VisibilityTracker;
import app.ads.VerifiedNativeAdSession;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import callbacks.AdItemCallbacks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import res.R;

public class AdItemView extends FrameLayout implements ChildViewHolder, AdItemCallbacks, VisibilityTracker.Listener {
    FLMediaView mediaView;
    private ImageView imageView;
    private AdButtonGroup buttonGroup;
    private List<String> clickTrackingUrls;
    private Section section;
    private Ad.Asset asset;
    private Ad ad;
    private Ad.VideoInfo videoInfo;
    private FeedItem item;
    private Disposable subscription;

    /**
     * Screen rectangles of the current asset's hot spots, keyed to the hot spot. They are rebuilt
     * only when layoutAsset selects a different asset, and are null when that asset has none.
     */
    private Map<RectF, Ad.HotSpot> hotSpots;

    /**
     * Counts ad-update events for the shown ad since startTracking reset it; onViewed reports it,
     * sending zero as null.
     */
    private AtomicInteger updateCount = new AtomicInteger(0);

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    /**
     * Returns the first hot spot whose rectangle contains the touch point; with overlapping
     * rectangles, the winner follows the map's iteration order, not the asset's hot_spots order.
     */
    private Ad.HotSpot findHotSpot(MotionEvent event) {
        if (hotSpots != null) {
            for (Map.Entry<RectF, Ad.HotSpot> entry : hotSpots.entrySet()) {
                if (entry.getKey().contains(event.getX(), event.getY())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    private final VisibilityTracker impressionTracker = new VisibilityTracker(this);

    private AdService.AdHolder adData;

    private VerifiedNativeAdSession verificationSession = null;

    @Override
    public boolean onPageVisibilityChanged(boolean visible) {
        // Page visibility is passed to the impression tracker as window focus, and the flag is
        // returned unchanged.
        impressionTracker.onWindowFocusChanged(visible);
        return visible;
    }

    @Override
    public void onViewed(long viewedMillis) {
        AdMetricValues metricValues = ad.getMetricValues();
        if (metricValues != null && metricValues.getViewed() != null) {
            // For example, two matching updates report 2, while none reports null instead of 0.
            int updates = updateCount.get();
            AdService.trackViewed(metricValues.getViewed(), viewedMillis, null, updates == 0 ? null : updates, false);
        }
        // The finished session is replaced by a fresh, unstarted one, so the next startTracking
        // measures a new viewing.
        if (verificationSession != null) {
            verificationSession.finish();
            startVerification();
        }
        // Stops counting updates; startTracking subscribes again later.
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
        this.item = item;
        this.section = section;
        startVerification();
        setTag(item);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    void layoutAsset() {
        int width = getWidth();
        int height = getHeight();
        // A zero width or height means the view is not measured yet, so nothing is selected or
        // loaded.
        if (width > 0 && height > 0) {
            adData.selectAsset(width, height);
            // Reference comparison: ad and hot spots are refreshed only when the holder selects a
            // different asset, so repeated layouts at the same size keep the existing rectangles.
            if (asset != adData.asset) {
                asset = adData.asset;
                ad = adData.ad;
                // precompute the screen rects for the hot spots of this ad
                if (asset.hot_spots != null) {
                    // The same scale factor from asset size to view size maps every hot spot, so
                    // the rectangles match how the asset is drawn.
                    float scaleFactor = asset.getScaleFactor(width, height);
                    hotSpots = new ArrayMap<>(asset.hot_spots.size());
                    for (Ad.HotSpot hotSpot : asset.hot_spots) {
                        hotSpots.put(asset.getHotspotScreenRectF(hotSpot, scaleFactor, width, height), hotSpot);
                    }
                } else {
                    hotSpots = null;
                }
            }
            if (asset != null) {
                // A URL asset takes precedence; the drawable path is used only when url is null.
                if (asset.url != null) {
                    ImageManager.newBuilder(getContext())
                            .load(asset.url)
                            .into(mediaView);
                } else if (asset.drawable != null) {
                    // The ImageView is created once, so its scale type comes from the first
                    // drawable asset's allowLetterbox and later assets reuse it.
                    if (imageView == null) {
                        imageView = new ImageView(getContext());
                        if (asset.allowLetterbox) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        // Keeps the buttons drawn above the newly added image view.
                        buttonGroup.bringToFront();
                    }
                    imageView.setImageDrawable(asset.drawable);
                    if (asset.drawable instanceof BitmapDrawable) {
                        BitmapDrawable drawable = (BitmapDrawable) asset.drawable;
                        int defaultColor = ContextCompat.getColor(getContext(), R.color.ad_background_default);
                        // The bitmap's dominant color fills any area the image leaves uncovered,
                        // falling back to ad_background_default when Palette finds none.
                        int dominantColor = Palette.from(drawable.getBitmap())
                                .generate()
                                .getDominantColor(defaultColor);
                        imageView.setBackgroundColor(dominantColor);
                    }
                }
            }
        }
    }

    public void bindAd(final Section section, AdService.AdHolder adData) {
        this.adData = adData;
        // Ad-level click tracking, used for hot spots that carry no tracking URLs of their own.
        clickTrackingUrls = adData.ad.click_tracking_urls;
        final Ad.ButtonInfo buttonInfo = adData.ad.getButtonInfo();
        if (buttonInfo != null) {
            // buttonGroup is looked up in onFinishInflate, so binding before inflation would fail
            // here.
            buttonGroup.bind(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(adData.ad);
            buttonGroup.setVisibility(VISIBLE);
        } else {
            buttonGroup.setVisibility(GONE);
        }
    }

    public void startVerification(){
        if (adData.ad.vendor_verification_scripts != null) {
            // The session measures this view itself.
            verificationSession = VerifiedNativeAdSession.Companion.create(getView(), getContext(), adData.ad.vendor_verification_scripts, false);
        } else {
            verificationSession = null;
        }
    }

    @Override
    public void startTracking() {
        if (verificationSession != null) {
            verificationSession.start();
            verificationSession.trackImpression();
        }
        // Each tracking period counts from zero.
        updateCount.set(0);
        subscription = AdService.adUpdates.observe().subscribeWith(new DefaultObserver<Ad>() {
            @Override
            public void onNext(Ad updated) {
                // Identity check, so only updates delivering the very ad object shown here are
                // counted.
                if (updated == ad) {
                    updateCount.incrementAndGet();
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = findViewById(R.id.ad_item_media);
        buttonGroup = findViewById(R.id.ad_item_buttons);
        mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ad_item_foreground, null));
        // Media configuration is deferred through the manager's main-thread runner.
        FlipboardManager.getInstanceOrNull().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MediaViewUtil.configure(mediaView, true);
            }
        });
    }

    private boolean pressed;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            // Posting defers asset selection until the layout pass has finished, so layoutAsset
            // reads the new width and height.
            post(new Runnable() {
                @Override
                public void run() {
                    layoutAsset();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;

        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The press flag makes only an up that follows a down on this view count as a tap.
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    // While interaction is blocked, the tap is ignored but the press flag is still
                    // cleared.
                    if (!FlipboardManager.getInstanceOrNull().isInteractionBlocked()) {
                        Ad.HotSpot hotSpot = findHotSpot(event);
                        if (hotSpot != null) {
                            // A hot spot's own tracking URLs override the ad-level list.
                            List<String> clickTracking = hotSpot.click_tracking_urls != null ? hotSpot.click_tracking_urls : clickTrackingUrls;
                            // The video path needs both a video-capable hot spot and video info
                            // from setVideoInfo; the tap-to-expand metric is tracked even when the
                            // video URL is null and nothing launches.
                            if (hotSpot.video_supported && videoInfo != null) {
                                consumed = true;
                                if (ad.metric_values != null) {
                                    AdService.trackMetric(ad.metric_values.getTap_to_expand(), ad, true, false);
                                }
                                if (videoInfo.url != null) {
                                    VideoLauncher.launchAdVideo(getContext(), videoInfo, section);
                                }
                            } else if (hotSpot.click_url != null) {
                                consumed = true;
                                AdService.openClickUrl((FlipboardActivity) getContext(), section, ad, hotSpot.click_url);
                                AdService.trackClick(hotSpot.click_value, clickTracking, ad, false);
                            }
                        }
                    }
                    pressed = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                }
        }

        // Events not handled as a hot spot tap fall back to the frame layout's default handling.
        return consumed || super.onTouchEvent(event);
    }

    /**
     * Also replaces ad, which layoutAsset overwrites again whenever the selected asset changes.
     */
    public void setVideoInfo(Ad asset) {
        ad = asset;
        videoInfo = asset.video_info;
    }

    /** The ad whose video this view plays when its video hot spot is tapped (set by setVideoInfo). */
    public Ad getVideoInfo() {
        return ad;
    }

    @Override
    public boolean isInteractive(int locationInView) {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isLetterboxed() {
        return false;
    }
}
