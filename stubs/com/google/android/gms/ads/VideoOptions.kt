// Stand-in for Google Mobile Ads' VideoOptions (com.google.android.gms.ads), an ad service that is not rebuilt here.
package com.google.android.gms.ads

/** How video ads play: started muted or not, with custom controls or not. */
class VideoOptions private constructor(val startMuted: Boolean, val customControlsRequested: Boolean) {
    class Builder {
        private var startMuted = true
        private var customControls = false

        fun setStartMuted(startMuted: Boolean): Builder = apply { this.startMuted = startMuted }

        fun setCustomControlsRequested(requested: Boolean): Builder = apply { customControls = requested }

        fun build(): VideoOptions = VideoOptions(startMuted, customControls)
    }
}
