/*
 * Holds one feed image in a frame that creates its ImageView only when first needed, copying in
 * any scaleType set before then. The image size set from outside feeds onMeasure, which works out
 * the height from the width when only the width is fixed. The download progress feeds
 * dispatchDraw, which paints a bar over the image. An on-demand loader waits in a field, behind a
 * click listener that uses it once; reset clears all of this so a reused view starts blank.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.ads2.ImageManager

/**
 * The frame that shows a feed image: it creates its [ImageView] on first use, keeps the size of
 * the image being loaded (so a view with a fixed width and a wrap_content height takes the image's
 * proportions), draws the download progress along its bottom edge and, for images that are only
 * loaded on demand, loads them when tapped.
 */
open class FLMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var imageView: ImageView? = null
    private var imageWidth = 0
    private var imageHeight = 0
    /**
     * 1 means finished and draws no bar, so a view that never gets progress updates shows none.
     */
    private var downloadProgress = 1f
    private var onDemandLoader: ImageManager.ImageRequestBuilder? = null
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x80FFFFFF.toInt() }
    private val progressHeight = (3 * resources.displayMetrics.density).toInt().coerceAtLeast(1)

    /** How the image is scaled into the view; applied to the image view now and when created. */
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
        set(value) {
            field = value
            imageView?.scaleType = value
        }

    init {
        setWillNotDraw(false)
    }

    /** The view that shows the image, created (filling this view) on first call. */
    fun getOrCreateImageView(): ImageView {
        return imageView ?: ImageView(context).also {
            it.scaleType = scaleType
            // Index 0 puts the image beneath any other children, which then draw over it.
            addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            imageView = it
        }
    }

    /** True while no image is shown (nothing loaded yet, or the load failed). */
    fun hasNoImage(): Boolean = imageView?.drawable == null

    /** Shows [drawable] (null clears the image). */
    fun setDrawable(drawable: Drawable?) {
        getOrCreateImageView().setImageDrawable(drawable)
    }

    /** Shows the drawable resource [resId]. */
    fun setImageResource(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    /**
     * The pixel size of the image being shown; with a wrap_content height the view keeps the
     * image's proportions.
     */
    fun setImageSize(width: Int, height: Int) {
        // Layout is requested only when the size really changes, so repeated calls with the same
        // numbers cost nothing.
        if (width != imageWidth || height != imageHeight) {
            imageWidth = width
            imageHeight = height
            requestLayout()
        }
    }

    /** How far the image download has got, from 0 to 1; a bar is drawn until it reaches 1. */
    fun setDownloadProgress(progress: Float) {
        downloadProgress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    /**
     * Holds the image load [loader] back until the user taps the view (images not in the cache
     * on a metered connection); the tap starts it.
     */
    fun setOnDemandImageUrl(loader: ImageManager.ImageRequestBuilder) {
        onDemandLoader = loader
        setOnClickListener {
            // The loader is read when the tap comes, so a reset() in between leaves the tap doing
            // nothing. It is cleared before loading, so a second tap cannot start a second load.
            onDemandLoader?.let { pending ->
                onDemandLoader = null
                // Setting a click listener makes a view clickable, so both the listener and
                // clickability are dropped once the load starts.
                setOnClickListener(null)
                isClickable = false
                pending.loadInto(this)
            }
        }
    }

    /** Clears the image, its size, the progress and any pending on-demand load, for reuse. */
    fun reset() {
        imageView?.setImageDrawable(null)
        imageWidth = 0
        imageHeight = 0
        downloadProgress = 1f
        // The click listener is touched only while an on-demand load is pending, so a listener set
        // by other code survives a plain reset.
        if (onDemandLoader != null) {
            onDemandLoader = null
            setOnClickListener(null)
            isClickable = false
        }
        invalidate()
    }

    /** Clears the image for reuse (same as [reset]). */
    fun clear() = reset()

    /** Whether the view is shown and at least partly on screen. */
    public override fun isVisibleToUser(): Boolean = isShown && getGlobalVisibleRect(Rect())

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // The image ratio decides the height only when the width is fixed and the height is not;
        // while no size is known (0) the normal measuring applies.
        if (imageWidth > 0 && imageHeight > 0 && widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Example: a width of 1080 and an image of 1600 by 900 give 1080 * 900 / 1600 = 607
            // pixels; an AT_MOST limit of 500 then cuts this to 500.
            var height = width * imageHeight / imageWidth
            if (heightMode == MeasureSpec.AT_MOST) height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The bar is drawn after the children so it lies over the image. With a width of 1000 and
        // progress 0.25 it covers the first 250 pixels of the bottom edge.
        if (downloadProgress < 1f && visibility == View.VISIBLE) {
            canvas.drawRect(0f, (height - progressHeight).toFloat(), width * downloadProgress, height.toFloat(), progressPaint)
        }
    }
}
