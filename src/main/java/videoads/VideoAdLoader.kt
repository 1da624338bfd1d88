/*
 * Holds a context plus optional IMA SDK settings and ad listeners for preroll ad loading.
 * Instances are assembled only through the nested Builder.
 */
package videoads

import android.content.Context
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings

/**
 * Loads the preroll video ads of a player through the IMA SDK, with the SDK settings and the ad
 * event and error listeners given to its [Builder].
 */
class VideoAdLoader private constructor(
    val context: Context,
    val sdkSettings: ImaSdkSettings?,
    val adEventListener: AdEvent.AdEventListener?,
    val adErrorListener: AdErrorEvent.AdErrorListener?,
) {
    /**
     * Collects the optional parts one setter at a time. Each setter returns the same builder, so
     * calls chain.
     */
    class Builder(private val context: Context) {
        /**
         * Every optional part starts null, so build() works with nothing but the context.
         */
        private var sdkSettings: ImaSdkSettings? = null
        private var adEventListener: AdEvent.AdEventListener? = null
        private var adErrorListener: AdErrorEvent.AdErrorListener? = null

        fun setSdkSettings(settings: ImaSdkSettings): Builder = apply { sdkSettings = settings }

        fun setAdEventListener(listener: AdEvent.AdEventListener): Builder = apply { adEventListener = listener }

        fun setAdErrorListener(listener: AdErrorEvent.AdErrorListener): Builder = apply { adErrorListener = listener }

        /**
         * Passes the values as they stand at this moment. Later setter calls don't reach a loader
         * already built, and each build makes a new one.
         */
        fun build(): VideoAdLoader = VideoAdLoader(context, sdkSettings, adEventListener, adErrorListener)
    }
}
