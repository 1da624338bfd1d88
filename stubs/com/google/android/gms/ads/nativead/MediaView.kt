// Stand-in for Google Mobile Ads' MediaView (com.google.android.gms.ads.nativead), an ad service that is not rebuilt here.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent

/**
 * Shows the main media (image or video) of a native ad. Without the ad SDK there is no video to
 * show; an image of the ad's media is shown when the app gives one.
 */
class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Setting mediaContent here only stores it, and this image stays blank until setImageDrawable,
     * whereas the real view draws the media it is given.
     */
    private val imageView = ImageView(context).also {
        it.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** The media shown. */
    var mediaContent: MediaContent? = null

    /** The image shown in place of the media. */
    fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        imageView.setImageDrawable(drawable)
    }

    /** How the image is scaled into the view. */
    fun setImageScaleType(scaleType: ImageView.ScaleType) {
        imageView.scaleType = scaleType
    }
}
