// Stand-in for Google Ad Manager's AdManagerAdRequest (com.google.android.gms.ads.admanager), an ad service that is not rebuilt here.
package com.google.android.gms.ads.admanager

import com.google.android.gms.ads.AdRequest

/** An Ad Manager ad request, built with its custom targeting and neighboring content URLs. */
class AdManagerAdRequest private constructor(
    customTargeting: Map<String, List<String>>,
    neighboringContentUrls: List<String>,
) : AdRequest(customTargeting, neighboringContentUrls) {

    class Builder {
        private val targeting = LinkedHashMap<String, List<String>>()
        private var neighboringUrls: List<String> = emptyList()

        fun addCustomTargeting(key: String, value: String): Builder = apply { targeting[key] = listOf(value) }

        fun addCustomTargeting(key: String, values: List<String>): Builder = apply { targeting[key] = values.toList() }

        fun setNeighboringContentUrls(urls: List<String>): Builder = apply { neighboringUrls = urls.toList() }

        /**
         * The id stays in this builder and never reaches the built request, unlike Ad Manager,
         * which sends it with the request.
         */
        fun setPublisherProvidedId(publisherProvidedId: String): Builder = apply { this.publisherProvidedId = publisherProvidedId }

        private var publisherProvidedId: String? = null

        fun build(): AdManagerAdRequest = AdManagerAdRequest(LinkedHashMap(targeting), neighboringUrls)
    }
}
