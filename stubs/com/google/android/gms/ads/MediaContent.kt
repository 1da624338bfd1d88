// Stand-in for Google Mobile Ads' MediaContent (com.google.android.gms.ads), an ad service that is not rebuilt here.
package com.google.android.gms.ads

/** The main media of a native ad: an image or a video. */
interface MediaContent {
    fun hasVideoContent(): Boolean
    val aspectRatio: Float
    /** Controls the playback of the video, when the media is one. */
    val videoController: VideoController
}
