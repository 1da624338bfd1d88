package app.ads2

import android.content.Context
import android.util.Pair
import app.events.ValueHolder
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

/**
 * Downloads images through a given HTTP client (and its disk cache), and answers what that cache
 * holds. The requests themselves are those of [UrlCache].
 */
object ImageDownloader {
    /** The folder for the cache [name], on the storage the user chose (see [UrlCache]). */
    @JvmStatic
    fun getCacheDirectory(context: Context, name: String, deleteOldCache: Boolean): File =
        with(UrlCache) { context.getCacheDir(name, deleteOldCache) }

    /** The bytes and content type of [url], from the cache or the server, on the io scheduler. */
    @JvmStatic
    fun downloadBytes(url: String, client: OkHttpClient): Observable<ValueHolder<Pair<ByteArray, String>>> =
        UrlCache.getBytesObservable(url, client)

    /** Whether the cache of [client] holds [url]; never goes to the network. */
    @JvmStatic
    fun isCached(url: String, client: OkHttpClient): Boolean = UrlCache.hasInCache(url, client)

    /** The cached bytes and type of [url]; null when not cached. */
    @JvmStatic
    fun getCachedBytes(url: String, client: OkHttpClient): Pair<ByteArray, MediaType>? =
        UrlCache.getFromCache(url, client)

    /**
     * The unread body of [url] (the subscriber closes it); fails when the download fails.
     */
    @JvmStatic
    fun download(url: String, client: OkHttpClient): Observable<ResponseBody> =
        UrlCache.getResponseObservable(url, client).map { holder -> holder.value ?: throw IOException("Download failed: $url") }
}
