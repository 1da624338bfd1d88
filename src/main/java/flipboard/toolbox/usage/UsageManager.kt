/*
 * Collects usage events, groups them into batches, compresses each batch and posts it over OkHttp
 * to a URL that a subclass supplies. Events enter through submit onto a serialized subject, and
 * the init pipeline buffers them, deflates them and hands them to upload. A failed request or a
 * non-success response appends that batch, one event per line, to a cache file in the app's files
 * directory. networkBecameAvailable reads and deletes that file and sends the events again through
 * the same deflate and upload path. Subclasses supply serialization, parsing, the URL and the
 * optional metadata properties.
 */
package flipboard.toolbox.usage

import android.content.Context
import compression.Compression
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import rx.ObserverAdapter
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.reactivex.Observable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

abstract class UsageManager protected constructor(context: Context,
                                                  private val httpClient: OkHttpClient,
                                                  private val sendToFirebase: (UsageEvent) -> Unit = {},
                                                  private val logToServer: (Throwable, String) -> Unit) {

    private val usageCacheFile: File = File(context.filesDir, "usage-events.json")
    // toSerialized makes onNext calls from different threads arrive in order, so submit may be
    // called from any thread.
    val eventBus: Subject<UsageEvent> = PublishSubject.create<UsageEvent>().toSerialized()
    // Running total of request and response body sizes from completed responses, where a length
    // that is unknown counts as zero.
    val bytesTransferred = AtomicLong()
    val utcOffsetMinutes: Int

    abstract val version: String
    abstract val productType: UsageEvent.ProductType
    open val udid: String?
        get() = null
    open val sessionId: String?
        get() = null
    open val userId: Long
        get() = 0
    open val network: String?
        get() = null
    open val networkOperatorName: String?
        get() = null
    open val runningExperiments: String?
        get() = null
    open val variant: String?
        get() = null
    open val activatedVersion: String?
        get() = null
    open val referringCampaign: String?
        get() = null
    open val appMode: String?
        get() = null
    open val isInDarkTheme: Boolean
        get() = false
    open val fromBriefing: Boolean?
        get() = null
    open val contentGuideEdition: String?
        get() = null

    init {
        val calendar = Calendar.getInstance()
        // Both offsets are in milliseconds, so UTC+5:30 with no DST gives 19,800,000 / 60 / 1000 =
        // 330 minutes.
        utcOffsetMinutes = ((calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET))) / 60 / 1000

        // Events arriving within GROUPING_TIME of each other are uploaded together as one compressed batch
        eventBus.buffer(eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
                .map {
                    // The buffer closes only when the debounced stream emits, which needs 1000 ms
                    // with no new event, so events that keep arriving less than a second apart all
                    // stay in one growing batch.
                    deflate(it)
                }
                .subscribe {
                    upload(it.first, it.second)
                }
    }

    abstract fun serialize(usageEvent: Any): String
    abstract fun serialize(usageEvent: Any, os: OutputStream)
    abstract fun onUsageEventsSent(usageEvents: List<UsageEvent>)
    abstract fun readValues(inputStream: InputStream): List<UsageEvent>

    private fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        // The body is a form with a single data field holding the encoded serialized list, and the
        // whole form string is then deflated to match the Content-Encoding header set in upload.
        val serialized = "data=" + Compression.encode(serialize(usageEvents))
        val compressed = Compression.deflate(serialized.toByteArray())
        return Pair(usageEvents, compressed)
    }

    // With no cache file this returns an empty list; otherwise it parses every cached event and
    // deletes the file, so a failed resend writes the events back through addToCache instead of
    // leaving them in the file twice.
    private fun getAndEmptyCache(): List<UsageEvent> {
        var events: List<UsageEvent> = emptyList()
        if (usageCacheFile.exists()) {
            usageCacheFile.inputStream().use { fileIs ->
                events = readValues(fileIs).toList()
                usageCacheFile.delete()
            }
        }
        return events
    }

    private fun getSimpleString(usageEvent: UsageEvent): String {
        return "${usageEvent.event_category}/${usageEvent.event_action}"
    }

    private fun upload(usageEvents: List<UsageEvent>, bytes: ByteArray) {
        // networkBecameAvailable passes an empty list when nothing is cached, and this return
        // keeps an empty batch from being posted.
        if (usageEvents.isEmpty()) {
            return
        }
        val request = Request.Builder()
                .url(usageUrl)
                .header("Content-Encoding", "deflate")
                .post(bytes.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull())).build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A transport failure and a non-success response both put the batch back in the
                // cache, and both paths recycle the events afterwards.
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    addToCache(usageEvents)
                } else {
                    onUsageEventsSent(usageEvents)
                }
                // contentLength gives -1 when the size is unknown, and the elvis also gives -1 for
                // a missing body, so max clamps both cases to zero; a 512-byte request with an
                // unknown response size adds 512.
                val sent = max(0L, response.request.body?.contentLength() ?: -1L)
                val received = max(0L, response.body?.contentLength() ?: -1L)
                bytesTransferred.addAndGet(sent + received)

                UsageEvent.recycle(usageEvents)
                response.body?.close()
            }
        })
    }

    // Synchronized because OkHttp callbacks for different batches can append to the same file at
    // the same time.
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        try {
            FileOutputStream(usageCacheFile, true).use {
                for (usageEvent in usageEvents) {
                    serialize(usageEvent, it)
                    // Appending one event per line lets repeated failures build up in the file
                    // until getAndEmptyCache empties it.
                    it.write('\n'.toInt())
                }
            }
        } catch (ex: IOException) {
            logToServer(ex, "Missed ${usageEvents.size} events: ${usageEvents.map { getSimpleString(it) }}")
        }
    }

    open val usageUrl: String
        get() {
            // Subclasses must override this, or the first upload throws while it builds its
            // request.
            throw NotImplementedError("Must implement `usageUrl` and return valid URL!")
        }

    // Uploads the events cached after earlier failed uploads
    fun networkBecameAvailable() {
        // The single item only starts the chain, and subscribeOn moves the file read, compression
        // and enqueue onto the io scheduler.
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map { getAndEmptyCache() }
                .map { deflate(it) }
                .doOnNext { upload(it.first, it.second) }
                .subscribe(ObserverAdapter())
    }

    // The event is batched and sent later, but the Firebase callback runs right away on the
    // caller's thread.
    fun submit(usageEvent: UsageEvent, alsoSendToFirebase: Boolean) {
        eventBus.onNext(usageEvent)
        if (alsoSendToFirebase) {
            sendToFirebase(usageEvent)
        }
    }

    companion object {
        private const val GROUPING_TIME = 1000L

        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isFlipsterBuild: Boolean, isDebugBuild: Boolean): String {
            // The debug flag wins over the Flipster flag, so "5.2", 4100 with both flags true
            // gives "5.2-4100d".
            return "" + versionName + "-" + versionCode +
                    when {
                        isDebugBuild -> "d"
                        isFlipsterBuild -> "b"
                        else -> ""
                    }
        }
    }
}
