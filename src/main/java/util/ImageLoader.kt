/*
 * Wraps ImageManager's request builder in a fluent chain of small classes, each step holding the
 * builder for the next.
 */
package util

import android.content.Context
import android.graphics.Bitmap
import app.ads2.ImageManager
import io.reactivex.Observable

/**
 * Loads an image by its address as a bitmap: ImageLoader.with(context).load(url).asBitmap()
 * .resize(w, h) gives the bitmap scaled to w x h pixels, loaded in the background.
 */
object ImageLoader {
    @JvmStatic
    fun with(context: Context): Loader = Loader(context)

    class Loader(private val context: Context) {
        // A null url is passed to ImageManager as it is.
        fun load(url: String?): Request = Request(ImageManager.with(context).load(url))
    }

    class Request(private val builder: ImageManager.ImageRequestBuilder) {
        fun asBitmap(): BitmapRequest = BitmapRequest(builder)
    }

    class BitmapRequest(private val builder: ImageManager.ImageRequestBuilder) {
        /**
         * The chain ends here, giving the Observable from the builder's resizedBitmap.
         */
        fun resize(width: Int, height: Int): Observable<Bitmap> = builder.resize(width, height).resizedBitmap()
    }
}
