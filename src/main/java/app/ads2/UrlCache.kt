/*
 * Lazily builds a 32 MiB OkHttp disk cache and a client derived from the app's shared HTTP client,
 * with a logging network interceptor and that cache attached. The lookups either force a
 * cache-only answer or go to the network, and turn failures into null or false, writing them
 * through the internal logger only when it is enabled. The observable variants run the call on the
 * IO scheduler and wrap the result in ValueHolder, because RxJava streams cannot emit null.
 * Touching getCachedBytes or clearDownloadCache is what first creates the client and the cache.
 */
package app.ads2

import android.content.Context
import android.util.Log
import android.util.Pair
import app.events.ValueHolder
import flipboard.service.FlipboardManager
import helpers.FileUtils
import extensions.subscribeOnIo
import java.io.File
import java.io.IOException
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import app.settings.CacheSettingsFragment
import io.reactivex.Observable

object UrlCache {
    private val downloadCacheLazy = lazy {
        val context = FlipboardManager.instance.appContext
        // The cache directory is chosen by getCacheDir, which also removes the directory on the
        // other storage. The limit is 32 × 1024 × 1024 = 33,554,432 bytes.
        Cache(context.getCacheDir("download-cache", true), 32L * 1024 * 1024)
    }

    private val clientLazy = lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        // A network interceptor runs after the cache, so it sees only requests that actually go to
        // the server.
        builder.networkInterceptors().add(LoggingInterceptor())
        // Rebuilds every request from the string form of its URL
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalRequest = chain.request()
                val url = originalRequest.url.toString()
                // As an application interceptor, this runs before the cache; headers and body
                // carry over, and only the URL is set again from its string form.
                val request = originalRequest.newBuilder().url(url).build()
                return chain.proceed(request)
            }
        })
        builder.cache(downloadCache)
        builder.build()
    }
    
    private val downloadCache get() = downloadCacheLazy.value
    private val client get() = clientLazy.value

    @JvmStatic
    fun clearDownloadCache() {
        downloadCache.evictAll()
    }

    fun Context.getCacheDir(cacheDirName: String, deleteOldCache: Boolean): File {
        val cacheLocation = CacheSettingsFragment.cacheLocation
        val internalCacheDir = this.getDir(cacheDirName, Context.MODE_PRIVATE)
        val externalCacheDir = getExternalFilesDir(cacheDirName)?.takeIf { it.canRead() }
        var cacheDir: File? = externalCacheDir
        var oldCacheDir: File? = internalCacheDir
        // The internal directory is used when no readable external directory exists or when the
        // setting asks for internal storage. For example, with external storage readable and
        // selected, files go to the external directory and the internal one becomes the one to
        // delete.
        if (cacheDir == null || cacheLocation == CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE) {
            cacheDir = internalCacheDir
            oldCacheDir = externalCacheDir
        }
        // Delete the cache dir on the storage that is not used.
        if (deleteOldCache) {
            // The deletion is handed to the IO thread, and the chosen directory is returned
            // without waiting for it.
            FlipboardManager.instance.runOnIoThreadWithResult {
                FileUtils.delete(oldCacheDir)
            }
        }
        return cacheDir
    }

    /**
     * Query the cache or return null.
     */
    fun getFromCache(url: String, client: OkHttpClient): Pair<ByteArray, MediaType>? {
        try {
            // Request.cacheControl = FORCE_CACHE makes this method only return cached values
            val request = Request.Builder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .url(url)
                    .build()
            val response = client.newCall(request).execute()
            // Under FORCE_CACHE a cache miss comes back as a 504 with an empty body, so the
            // isNotEmpty check below turns a miss into null; a cached entry with no bytes also
            // gives null.
            val body = response.body ?: return null
            val bytes = body.bytes()
            body.close()
            return if (bytes.isNotEmpty()) Pair(bytes, body.contentType()) else null
        } catch (e: IOException) {
            val logger = Logger.internal
            if (logger.enabled) {
                Log.d(if (logger == Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name, "getFromCache failed for url: $url", e)
            }
        }
        return null
    }
    
    fun hasInCache(url: String, client: OkHttpClient): Boolean {
        try {
            return client.newCall(Request.Builder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .url(url)
                .build())
                .execute().use {
                    // A cache miss comes back as a 504, which is not successful, so it yields
                    // false; use closes the response whichever way the block exits.
                    return it.isSuccessful
                }
        } catch (e: IOException) {
            val logger = Logger.internal
            if (logger.enabled) {
                Log.d(if (logger == Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name, "hasInCache failed for url: $url", e)
            }
        } catch (e: IllegalArgumentException) {
            val logger = Logger.internal
            if (logger.enabled) {
                Log.d(if (logger == Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name, "hasInCache failed for url: $url", e)
            }
        }
        return false
    }

    /**
     * Query the cache or the server, or return null.
     */
    private fun getBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        try {
            val response = client.newCall(Request.Builder()
                    .url(url)
                    .build())
                    .execute()
            // Any non-2xx status, including errors served from the cache, is closed here and gives
            // null.
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            val body = response.body ?: return null
            val bytes = body.bytes()
            // The second element is the body's content type as text, despite the variable's name.
            val cacheControl = body.contentType().toString()
            body.close()
            return Pair(bytes, cacheControl)
        } catch (e: IOException) {
            val logger = Logger.internal
            if (logger.enabled) {
                Log.d(if (logger == Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name, "getBytes failed for url: $url", e)
            }
        }
        return null
    }

    @JvmStatic
    fun getCachedBytes(url: String): Pair<ByteArray, MediaType>? = getFromCache(url, client)

    /**
     * Query the cache or the server on the IO scheduler.
     * The emitted holder contains null when the bytes could not be loaded.
     */
    fun getBytesObservable(url: String, client: OkHttpClient): Observable<ValueHolder<Pair<ByteArray, String>>> {
        // Subscribing moves the blocking call onto the IO scheduler. The holder carries null for
        // any failure, so the stream still emits exactly one item.
        return Observable.just(url).subscribeOnIo().map { url ->
            ValueHolder(getBytes(url, client))
        }
    }

    /**
     * Get the raw response body from the cache or the server; the holder contains null on failure.
     */
    fun getResponseObservable(url: String, client: OkHttpClient): Observable<ValueHolder<ResponseBody>> =
            Observable.just(url)
                    .subscribeOnIo()
                    .map { url ->
                        ValueHolder(try {
                            // The body is handed over unread, so the subscriber owns it and must
                            // close it. Non-2xx responses still pass their body; only an
                            // IOException yields null.
                            client.newCall(Request.Builder().url(url).build()).execute().body
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        })
                    }
}
