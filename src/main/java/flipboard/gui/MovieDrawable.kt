/*
 * Keeps the current frame as a playback position in milliseconds. While running, each draw derives
 * that position from the clock and then asks for another draw, so frames keep coming until stop.
 * start resumes from the stored position, and every frame is stretched to fill the bounds.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Plays an animated GIF ([movie]) as a drawable, scaled to its bounds. It loops while running;
 * a stopped drawable shows the frame it stopped at.
 */
@Suppress("DEPRECATION")
class MovieDrawable(private val movie: Movie) : Drawable(), Animatable {
    /**
     * Bitmap filtering smooths frames that are scaled up or down.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var running = false
    /** Playback position when stopped, in ms into the movie. */
    private var position = 0
    /** When the current run started, adjusted so that (now - start) is the position. */
    private var startTime = 0L

    override fun getIntrinsicWidth(): Int = movie.width()

    override fun getIntrinsicHeight(): Int = movie.height()

    override fun draw(canvas: Canvas) {
        val duration = movie.duration()
        if (running && duration > 0) {
            // Elapsed time wraps around the duration: with a 2000 ms movie and 4500 ms elapsed,
            // the frame at 500 ms is shown. A zero duration leaves the position unchanged.
            position = ((SystemClock.uptimeMillis() - startTime) % duration).toInt()
        }
        movie.setTime(position)
        val bounds = bounds
        val width = movie.width()
        val height = movie.height()
        if (width <= 0 || height <= 0 || bounds.isEmpty) {
            return
        }
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Width and height scale separately, so the aspect ratio is not kept: a 100x50 movie in
        // 300x100 bounds scales by 3 and by 2.
        canvas.scale(bounds.width().toFloat() / width, bounds.height().toFloat() / height)
        movie.draw(canvas, 0f, 0f, paint)
        canvas.restoreToCount(save)
        if (running) {
            // This request for the next draw is what drives the animation; once stopped, no
            // further draws are requested.
            invalidateSelf()
        }
    }

    override fun start() {
        if (!running) {
            running = true
            // Backdating the start by the stored position resumes playback from the stopped frame
            // instead of from the beginning.
            startTime = SystemClock.uptimeMillis() - position
            invalidateSelf()
        }
    }

    override fun stop() {
        running = false
    }

    override fun isRunning(): Boolean = running

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
