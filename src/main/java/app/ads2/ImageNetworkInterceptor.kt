/*
 * OkHttp interceptor that rewrites the cache headers of successful GET responses.
 */
package app.ads2

import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * Lets successful image responses be kept in the disk cache for a week even when the image server
 * forbids or limits caching, so images seen once show again without the network.
 */
class ImageNetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // Failures and non-GET answers pass through untouched, because the cache stores only
        // successful GETs.
        if (!response.isSuccessful || chain.request().method != "GET") {
            return response
        }
        return response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=" + TimeUnit.DAYS.toSeconds(7))
            .build()
    }
}
