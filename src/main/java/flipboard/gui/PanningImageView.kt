/*
 * Draws the image through an image matrix. updateMatrix scales the image to cover the view and
 * shifts it left by offsetX, and it runs again whenever the drawable, the size or the offset
 * changes. startPanning animates offsetX one leg at a time, and each leg starts the next from
 * where it ended; stopPanning or detaching ends the cycle.
 */
package flipboard.gui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import app.ads2.ImageManager
import flipboard.model.Image

/**
 * An image scaled to fill the view's height and wider than the view, which pans slowly from side
 * to side ([startPanning]) or follows a swipe ([panBy]). Storyboards show it behind the pages of
 * an item that spans several pages.
 */
class PanningImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    /** How far (px) the image is moved to the left; 0 shows its left edge. */
    private var offsetX = 0f
    /**
     * The scale last worked out by updateMatrix. maxOffset depends on it, so it is current only
     * once a drawable and a size are known.
     */
    private var scale = 1f
    private var animator: ValueAnimator? = null

    /** Whether the automatic pan moves to the right end (true) or back to the left. */
    private var panningForward = true

    /** Pan speed of [startPanning], in dp per second. */
    private val panSpeedPxPerSecond = 24f * resources.displayMetrics.density

    init {
        scaleType = ScaleType.MATRIX
    }

    /** The image shown; setting it loads the image (none clears the view). */
    var image: Image? = null
        set(value) {
            field = value
            offsetX = 0f
            if (value == null) {
                setImageDrawable(null)
            } else {
                ImageManager.with(context).load(value).into(this)
            }
        }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    /** How far the image can move: its scaled width beyond the view's. */
    private fun maxOffset(): Float {
        val drawable = drawable ?: return 0f
        // For example, a 1000 px wide image at scale 0.6 in a 400 px view can move 200 px.
        return (drawable.intrinsicWidth * scale - width).coerceAtLeast(0f)
    }

    private fun updateMatrix() {
        val drawable = drawable ?: return
        // With no size, or no drawable with real dimensions, there is nothing to fit and the
        // previous matrix stays.
        if (width == 0 || height == 0 || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return
        // Fill the height, and at least the width, so there is never an empty edge.
        scale = maxOf(height / drawable.intrinsicHeight.toFloat(), width / drawable.intrinsicWidth.toFloat())
        // Clamping again keeps the offset valid after the view size or the image size changes.
        offsetX = offsetX.coerceIn(0f, maxOffset())
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        // The vertical shift centres the image: a 1000x500 image in a 400x300 view gets scale
        // max(0.6, 0.4) = 0.6, is 300 px tall, and so is shifted by 0.
        matrix.postTranslate(-offsetX, (height - drawable.intrinsicHeight * scale) / 2f)
        imageMatrix = matrix
    }

    /** Moves the image by [deltaPx] (a swipe of that many pixels to the left moves it right). */
    fun panBy(deltaPx: Int) {
        offsetX = (offsetX + deltaPx).coerceIn(0f, maxOffset())
        updateMatrix()
    }

    /**
     * Starts moving the image slowly towards one end and back, over and over, until
     * [stopPanning]; nothing moves while the image is no wider than the view.
     */
    fun startPanning() {
        if (animator?.isRunning == true) return
        val max = maxOffset()
        if (max <= 0f) return
        // At either end the direction turns around; in between, for instance after stopPanning
        // partway, the last direction is kept.
        if (offsetX >= max) panningForward = false else if (offsetX <= 0f) panningForward = true
        val target = if (panningForward) max else 0f
        val distance = Math.abs(target - offsetX)
        animator = ValueAnimator.ofFloat(offsetX, target).apply {
            // Time follows distance at the fixed speed: 200 px at density 2 (48 px/s) takes 4166
            // ms. A leg of zero length still gets 1 ms.
            duration = (distance / panSpeedPxPerSecond * 1000f).toLong().coerceAtLeast(1L)
            interpolator = LinearInterpolator()
            addUpdateListener {
                offsetX = it.animatedValue as Float
                updateMatrix()
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                private var cancelled = false
                override fun onAnimationCancel(animation: android.animation.Animator) {
                    cancelled = true
                }

                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // Clears the field only if it still points at this animator, so a newer
                    // animator started in the meantime is not lost.
                    if (animator === animation) animator = null
                    // A leg cancelled by stopPanning, or a view that is no longer attached, starts
                    // no next leg; otherwise the direction flips and the next leg begins.
                    if (!cancelled && isAttachedToWindow) {
                        panningForward = !panningForward
                        startPanning()
                    }
                }
            })
            start()
        }
    }

    /** Stops the automatic pan where the image is now. */
    fun stopPanning() {
        val running = animator
        // The field is cleared before cancel, so this animator's end callback finds that it is no
        // longer the current one.
        animator = null
        running?.cancel()
    }

    override fun onDetachedFromWindow() {
        stopPanning()
        super.onDetachedFromWindow()
    }
}
