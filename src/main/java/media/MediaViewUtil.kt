/*
 * One stateless helper: it sets the scale type, center-crop or fit-center, on an FLMediaView and
 * then makes the view's image view.
 */
package media

import android.widget.ImageView
import flipboard.gui.FLMediaView

/** Sets up the media views that show ads and full-page images. */
object MediaViewUtil {
    /**
     * Prepares [mediaView] to show one image across the whole view: its image view is made now
     * (so the first image does not need another layout pass), and the image fills the view,
     * cropped at the edges, when [fillView] is set, or is fitted inside it otherwise.
     */
    @JvmStatic
    fun configure(mediaView: FLMediaView, fillView: Boolean) {
        mediaView.scaleType = if (fillView) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        mediaView.getOrCreateImageView()
    }
}
