// Stand-in for Google Mobile Ads' NativeAdOptions (com.google.android.gms.ads.nativead), an ad service that is not rebuilt here.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.VideoOptions

/** Options of native ads: how their video plays and which media aspect ratio is wanted. */
class NativeAdOptions private constructor(val videoOptions: VideoOptions?, val mediaAspectRatio: Int) {
    class Builder {
        private var videoOptions: VideoOptions? = null
        private var mediaAspectRatio = NATIVE_MEDIA_ASPECT_RATIO_ANY

        fun setVideoOptions(videoOptions: VideoOptions): Builder = apply { this.videoOptions = videoOptions }

        fun setMediaAspectRatio(aspectRatio: Int): Builder = apply { mediaAspectRatio = aspectRatio }

        fun build(): NativeAdOptions = NativeAdOptions(videoOptions, mediaAspectRatio)
    }

    companion object {
        const val NATIVE_MEDIA_ASPECT_RATIO_ANY = 1
        const val NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE = 2
        const val NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT = 3
        const val NATIVE_MEDIA_ASPECT_RATIO_SQUARE = 4
    }
}
