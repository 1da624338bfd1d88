// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ui.PlayerControlView (exoplayer-ui is not served here).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * The playback controls shown over a player. The controls layout comes from the view's
 * {@code app:controller_layout_id} attribute and is inflated into this view. {@link #show()} makes
 * the controls visible and, when a show timeout is set, hides them again after that many
 * milliseconds without a new show; {@link #hide()} hides them at once.
 */
public class PlayerControlView extends FrameLayout {
    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
    private final Runnable hideAction = this::hide;

    public PlayerControlView(Context context) {
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int layoutId = 0;
        if (attrs != null) {
            layoutId = attrs.getAttributeResourceValue(APP_NS, "controller_layout_id", 0);
            showTimeoutMs = attrs.getAttributeIntValue(APP_NS, "show_timeout", showTimeoutMs);
        }
        // With no app:controller_layout_id, this stub inflates nothing and the view stays empty,
        // unlike ExoPlayer, which falls back to its own default control layout.
        if (layoutId != 0) {
            LayoutInflater.from(context).inflate(layoutId, this);
        }
    }

    /** Shows the controls and (re)starts the auto-hide timer. */
    public void show() {
        if (!isVisible()) {
            setVisibility(VISIBLE);
        }
        hideAfterTimeout();
    }

    /** Hides the controls. */
    public void hide() {
        removeCallbacks(hideAction);
        if (isVisible()) {
            setVisibility(GONE);
        }
    }

    /** Whether the controls are shown. */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /** How long the controls stay after {@link #show()}; zero or less keeps them until hidden. */
    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
        if (isVisible()) {
            hideAfterTimeout();
        }
    }

    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0 && isAttachedToWindow()) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isVisible()) {
            hideAfterTimeout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(hideAction);
    }
}
