/*
 * Custom view that previews a page template. It fills a gray background and draws each template
 * area, placed by fractions of the view size, as an inset colored box with its 1-based number
 * centered. Its height follows the device screen's aspect ratio for the chosen orientation.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import kotlin.math.max
import kotlin.math.min
import util.BrowserLauncher

@SuppressLint("ViewConstructor")
internal class SectionPageTemplateView(context: Context, private val template: SectionPageTemplate, private val portrait: Boolean, private val available: Boolean) : View(context) {

    /**
     * Text size is 32dp converted to pixels; this one Paint is reused and recolored for every
     * shape.
     */
    private var paint = Paint().also {
        it.textSize = 32 * resources.displayMetrics.density
        it.typeface = FlipboardManager.instance.typeface
        BrowserLauncher.applyFont(context, it)
    }

    fun getColorForPosition(position: Int): Int {
        // Integer math: the channel cycles red, green, blue by index, and brightness rises 60
        // every three positions, wrapping within 128..255. E.g. 4 gives 4/3*60=60, so green 188; 9
        // gives 180%128=52, so red 180.
        val brightness = position / 3 * 60 % 128 + 128
        return when (position % 3) {
            0 -> Color.rgb(brightness, 0, 0)
            1 -> Color.rgb(0, brightness, 0)
            else -> Color.rgb(0, 0, brightness)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width, height, paint)
        template.getAreas(portrait).forEachIndexed { index, area ->
            val x = area.getX(portrait) * width
            val y = area.getY(portrait) * height
            val x2 = x + area.getWidth(portrait) * width
            val y2 = y + area.getHeight(portrait) * height
            paint.color = if (available) getColorForPosition(index) else Color.LTGRAY
            // Inset by 2 px on each side so gray gaps separate adjacent areas.
            canvas.drawRect(x + 2, y + 2, x2 - 2, y2 - 2, paint)
            paint.color = Color.WHITE
            val text = (index + 1).toString()
            // A baseline at the center plus half the text size roughly centers the digits
            // vertically.
            canvas.drawText(text, x + (x2 - x) / 2 - paint.measureText(text) / 2, y + (y2 - y) / 2 + paint.textSize / 2, paint)
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val screenHeight = BrowserLauncher.getScreenHeight()
        val screenWidth = BrowserLauncher.getScreenWidth()
        // Long side over short side, so the ratio is at least 1 whatever the rotation. E.g.
        // 1920x1080 gives 1.78; a width of 540 measures 960 tall in portrait and 303 in landscape.
        val ratio = max(screenHeight, screenWidth).toFloat() / min(screenHeight, screenWidth)
        if (portrait) {
            setMeasuredDimension(width, (width * ratio).toInt())
        } else {
            setMeasuredDimension(width, (width / ratio).toInt())
        }
    }
}
