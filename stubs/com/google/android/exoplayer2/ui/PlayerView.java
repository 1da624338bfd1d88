// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ui.PlayerView (exoplayer-ui is not served here).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view a video plays in: a surface for the picture, centred and sized to the video's aspect
 * ratio ({@link #setAspectRatio}) within the view, on black. The app's player draws into
 * {@link #getVideoSurfaceView()}.
 */
public class PlayerView extends FrameLayout {
    private final TextureView surfaceView;
    private float aspectRatio;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        // This stub always draws into a TextureView, unlike ExoPlayer, whose PlayerView uses a
        // SurfaceView unless its surface_type attribute asks for another surface.
        surfaceView = new TextureView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** The view the picture is drawn into (a TextureView). */
    public View getVideoSurfaceView() {
        return surfaceView;
    }

    /** The video's width / height; 0 (unknown) fills the view. */
    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int childWidth = width;
        int childHeight = height;
        if (aspectRatio > 0 && width > 0 && height > 0) {
            if (width / (float) height > aspectRatio) {
                childWidth = Math.round(height * aspectRatio);
            } else {
                childHeight = Math.round(width / aspectRatio);
            }
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
    }
}
