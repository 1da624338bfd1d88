package app.ads2

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each download request (method, URL) and its answer (code, whether it came from the cache,
 * time taken) on the "network" logger, while that logger is enabled.
 */
class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val logger = Logger.getOrCreate("network")
        val start = System.nanoTime()
        if (logger.enabled) {
            Log.d(Logger.tag + ": " + logger.name, "--> ${request.method} ${request.url}")
        }
        val response = chain.proceed(request)
        if (logger.enabled) {
            val tookMs = (System.nanoTime() - start) / 1_000_000
            val source = if (response.cacheResponse != null && response.networkResponse == null) "cache" else "network"
            Log.d(Logger.tag + ": " + logger.name, "<-- ${response.code} ${request.url} ($source, ${tookMs}ms)")
        }
        return response
    }
}
