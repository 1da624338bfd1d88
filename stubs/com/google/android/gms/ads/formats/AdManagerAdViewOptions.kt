// Stand-in for Google Ad Manager's AdManagerAdViewOptions (com.google.android.gms.ads.formats), an ad service that is not rebuilt here.
package com.google.android.gms.ads.formats

/** Options of banner ads loaded through an AdLoader. */
class AdManagerAdViewOptions private constructor(val manualImpressionsEnabled: Boolean) {
    class Builder {
        private var manualImpressions = false

        fun setManualImpressionsEnabled(enabled: Boolean): Builder = apply { manualImpressions = enabled }

        fun build(): AdManagerAdViewOptions = AdManagerAdViewOptions(manualImpressions)
    }
}
