/*
 * Keeps a bounded, thread-safe ring of request records. The interceptor times each call and
 * appends one entry, and entries() hands out a copy so readers never hold the live deque.
 */
package flipboard.io

import flipboard.model.RequestLogEntry
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.util.ArrayDeque

/**
 * The last [MAX_ENTRIES] HTTP requests the app made, recorded by [interceptor] on the shared
 * HTTP client, so a bug report can list them.
 */
object RequestLogRepository {
    private const val MAX_ENTRIES = 500
    private val log = ArrayDeque<RequestLogEntry>(MAX_ENTRIES)

    @JvmStatic
    fun add(entry: RequestLogEntry) {
        synchronized(log) {
            // Evicting the oldest entry before adding keeps the deque at most 500 long.
            if (log.size >= MAX_ENTRIES) log.removeFirst()
            log.addLast(entry)
        }
    }

    /** The recorded requests, oldest first. */
    @JvmStatic
    fun entries(): List<RequestLogEntry> = synchronized(log) { log.toList() }

    /** Records each request that passes through it, whether it got an answer or failed. */
    @JvmField
    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        val start = System.currentTimeMillis()
        val response: Response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            // A failed call is logged with code 0 and the error text, then rethrown so the caller
            // still sees the failure; exceptions other than IOException pass through unlogged.
            add(RequestLogEntry(start, request.method, request.url.toString(), 0, System.currentTimeMillis() - start, e.toString()))
            throw e
        }
        // The duration covers proceed only, up to the response's arrival, not the later reading of
        // its body.
        add(RequestLogEntry(start, request.method, request.url.toString(), response.code, System.currentTimeMillis() - start))
        response
    }
}
