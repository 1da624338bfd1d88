/*
 * Keeps one on-disk copy of a static content file per content source and decides on each load
 * whether to serve that copy, a bundled asset, or a fresh download. The copy's name is a hash of
 * filename, language, locale and client version, so any change to those selects a different file.
 * load() first rebuilds the cache file through setupCacheFile(), which drops the previous file and
 * its stored validators when the key changed. If connected and the copy is missing or past the
 * refetch window, fetchFromNetwork() sends a conditional request with the stored ETag and
 * Last-Modified values. Failures of that request are turned into either an unavailable result or
 * whatever local bytes exist, and instances are shared per source through getOrCreate().
 */
package flipboard.service

import android.text.format.DateUtils
import android.util.Log
import androidx.core.content.edit
import app.ads2.AppLog
import util.SHA1str
import extensions.withDefaultSchedulers
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.LinkedHashMap
import java.util.Locale
import app.config2.LocaleOverride
import okio.sink
import time.toMillis
import io.reactivex.Observable

/**
 * One cache object per ContentSource; the preference key names are fixed at construction, while
 * cacheKey and cacheFile are reassigned every time setupCacheFile runs.
 */
class StaticFileCache(private val staticFileInfo: ContentSource) {

    /**
     * Prefixing each key with the filename lets several caches share the global preferences, e.g.
     * filename "a.json" gives "ETag-a.json", "LastModified-a.json" and "CacheKey-a.json".
     */
    private val etagKey: String
    private val lastModifiedKey: String
    private val cacheKeyPrefKey: String
    private lateinit var cacheFile: File

    private lateinit var cacheKey: String

    /**
     * The content guide source takes its language from ContentGuideSettings and every other source
     * uses the device default; the value feeds both the cache key and the request.
     */
    private val lang: String
        get() = if (staticFileInfo === ContentSource.CONTENT_GUIDE) {
            ContentGuideSettings.getLanguage()
        } else {
            Locale.getDefault().language
        }

    /**
     * May be null, in which case string concatenation in setupCacheFile puts the text "null" into
     * the hashed key.
     */
    private val locale: String?
        get() = if (staticFileInfo === ContentSource.CONTENT_GUIDE) {
            ContentGuideSettings.getLocale()
        } else {
            LocaleOverride.getEffectiveLocale()
        }

    /**
     * The three keys must be assigned before setupCacheFile, because it reads cacheKeyPrefKey and
     * may remove the other two.
     */
    init {
        etagKey = "ETag-" + staticFileInfo.filename
        lastModifiedKey = "LastModified-" + staticFileInfo.filename
        cacheKeyPrefKey = "CacheKey-" + staticFileInfo.filename

        setupCacheFile()
    }

    /**
     * Age is measured from the cache file's modification time, which a 304 response refreshes. The
     * window is the configured duration when positive, otherwise one hour, and on a restricted
     * network it is raised to at least a day: a configured 30 minutes becomes 24 hours. For a
     * missing file, File.lastModified() returns 0, so the age is huge and the result is expired.
     */
    private val isCacheExpired: Boolean
        get() {
            var refetchDuration: Long
            if (ConfigSettingStore.getSetting().refetchSectionsAndConfigJSONBackgroundDuration > 0) {
                refetchDuration =
                    ConfigSettingStore.getSetting().refetchSectionsAndConfigJSONBackgroundDuration.toMillis()
            } else {
                refetchDuration = DateUtils.HOUR_IN_MILLIS
            }
            if (FlipboardManager.instance.networkManager.isRestricted()) {
                refetchDuration = Math.max(refetchDuration, DateUtils.DAY_IN_MILLIS)
            }
            return System.currentTimeMillis() - cacheFile.lastModified() >= refetchDuration
        }

    /**
     * Prefers the cache file, then the bundled asset, and returns null when neither exists. The
     * array is sized from available() and filled with readFully, which throws EOFException, an
     * IOException, if fewer bytes arrive. Any IOException is logged and turned into null.
     */
    private fun readBytes(): ByteArray? {
        try {
            val stream: InputStream
            if (cacheFile.exists()) {
                stream = FileInputStream(cacheFile)
            } else if (staticFileInfo.bundledAssetPath != null) {
                stream = FlipboardManager.instance.assets.open(staticFileInfo.bundledAssetPath)
            } else {
                return null
            }

            val bytes = ByteArray(stream.available())
            stream.use {
                DataInputStream(it).readFully(bytes)
            }
            return bytes

        } catch (e: IOException) {
            // The main logger uses the base tag alone; any other logger appends its name, the same
            // pattern used by every log call in this class.
            val logger = log
            if (logger.isEnabled) {
                Log.d(
                    if (logger === AppLog.MAIN) AppLog.baseTag() else AppLog.baseTag() + ": " + logger.name,
                    "[" + staticFileInfo.filename + "] Failed to load "
                            + (if (cacheFile.exists()) "cached" else "bundled") + " file",
                    e
                )
            }
            return null
        }

    }

    /**
     * The key string is filename-lang-locale-version, e.g. "f-en-en_US-5" before hashing. This
     * method never stores the new key; that happens only after a 200 response, so until then the
     * stored key still names the old file.
     */
    private fun setupCacheFile() {
        val logger = log
        if (logger.isEnabled) {
            Log.d(
                if (logger === AppLog.MAIN) AppLog.baseTag() else AppLog.baseTag() + ": " + logger.name,
                "[" + staticFileInfo.filename + "] setting up cache file for lang=" + lang +
                        ", locale=" + locale +
                        ", version=" + FlipboardManager.instance.flapClient.version
            )
        }

        cacheKey = SHA1str(
            staticFileInfo.filename
                    + "-" + lang
                    + "-" + locale
                    + "-" + FlipboardManager.instance.flapClient.version
        )
        cacheFile = File(FlipboardManager.instance.sharedDirectory, cacheKey)

        val oldCacheKey = GlobalPrefs.globalSharedPrefs.getString(cacheKeyPrefKey, null)
        // A null stored key means nothing was fetched yet, and an equal key means the same
        // variant. Only a different key clears the validators, so a stale ETag is never sent for a
        // file that no longer exists under the new name.
        if (oldCacheKey != null && oldCacheKey != cacheKey) {
            if (logger.isEnabled) {
                Log.d(
                    if (logger === AppLog.MAIN) AppLog.baseTag() else AppLog.baseTag() + ": " + logger.name,
                    "[" + staticFileInfo.filename + "] Old cache file found, deleting..."
                )
            }
            GlobalPrefs.globalSharedPrefs.edit {
                remove(etagKey)
                remove(lastModifiedKey)
                remove(cacheKeyPrefKey)
            }
            File(FlipboardManager.instance.sharedDirectory, oldCacheKey).delete()
        }
    }

    /**
     * Emits the parsed result of one conditional GET. Every exception thrown inside map, including
     * the deliberate ones, ends up in onErrorReturn rather than reaching subscribers.
     */
    private fun fetchFromNetwork(): Observable<RefetchableSource> {
        // Sending the stored validators lets the server answer 304 instead of resending an
        // unchanged body.
        val etag = GlobalPrefs.globalSharedPrefs.getString(etagKey, null)
        val lastModified = GlobalPrefs.globalSharedPrefs.getString(lastModifiedKey, null)
        val client = FlipboardManager.instance.flapClient.staticFileService
        val req = client.getStaticFile(
            staticFileInfo.filename,
            etag,
            lastModified,
            lang,
            locale,
            staticFileInfo.extraParams
        )
        return req
            .withDefaultSchedulers()
            .map<RefetchableSource> { response ->
                val headers = response.headers()
                // If neither server header is present, the response is treated as coming from an
                // intercepting login page; the throw routes to the fallback below.
                if (!headers.names().contains("X-Flipboard-Server") && !headers.names()
                        .contains("x-amz-meta-flipboard")
                ) {
                    throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                }

                (response.body() ?: response.errorBody())?.use { body ->
                    when (response.code()) {
                        // The body is written to a temp file first, so a failed or partial
                        // download leaves the existing cache file untouched; the old file is
                        // deleted only after the full read.
                        200 -> {
                            val tempFile = File("" + cacheFile + ".temp")
                            tempFile.sink()
                                .use { sink -> body.source().readAll(sink) }

                            if (cacheFile.exists()) {
                                cacheFile.delete()
                            }
                            // If the rename fails after the delete, no cache file remains and the
                            // fallback will read the bundled asset instead.
                            if (!tempFile.renameTo(cacheFile)) {
                                throw IOException("Couldn't rename $tempFile to $cacheFile")
                            }

                            // Validators are replaced or removed to match exactly this response.
                            // Storing cacheKey lets a later setupCacheFile detect a change of
                            // language, locale or version.
                            val editor = GlobalPrefs.globalSharedPrefs.edit()
                            val newEtag = headers["Etag"]
                            if (newEtag != null) {
                                editor.putString(etagKey, newEtag)
                            } else {
                                editor.remove(etagKey)
                            }
                            val newLastModified = headers["Last-Modified"]
                            if (newLastModified != null) {
                                editor.putString(lastModifiedKey, newLastModified)
                            } else {
                                editor.remove(lastModifiedKey)
                            }
                            editor.putString(cacheKeyPrefKey, cacheKey)
                            editor.apply()
                            val logger = log
                            if (logger.isEnabled) {
                                Log.d(
                                    if (logger === AppLog.MAIN) AppLog.baseTag() else AppLog.baseTag() + ": " + logger.name,
                                    "[" + staticFileInfo.filename + "] File fetched"
                                )
                            }
                            // The bytes are read back from the renamed file rather than kept from
                            // the stream.
                            return@map ByteFileContent(readBytes())
                        }
                        304 -> {
                            val logger = log
                            if (logger.isEnabled) {
                                Log.d(
                                    if (logger === AppLog.MAIN) AppLog.baseTag() else AppLog.baseTag() + ": " + logger.name,
                                    "[" + staticFileInfo.filename + "] File fetched, but not modified"
                                )
                            }
                            // Touching the modification time restarts the expiry window, so loads
                            // within the window skip the network.
                            cacheFile.setLastModified(System.currentTimeMillis())
                            // Passes false here, whereas both fallback paths and the offline path
                            // in load pass true.
                            return@map BytesFetchJob(readBytes(), false)
                        }
                        418 -> {
                            // A missing or blank reason header falls back to a fixed maintenance
                            // message.
                            var errorMessage = headers["X-Flipboard-Reason"]
                            if (errorMessage == null || errorMessage.isBlank()) {
                                errorMessage = "Service down for maintenance"
                            }
                            throw IOException(errorMessage)
                        }
                        else -> {
                            throw IOException("Unexpected HTTP response")
                        }
                    }
                }
            }
            .onErrorReturn {
                // With neither a cache file nor a bundled asset there is nothing to read, so the
                // result is UnavailableSource; otherwise the local bytes are returned, though
                // readBytes can still yield null.
                if (!cacheFile.exists() && staticFileInfo.bundledAssetPath == null) {
                    val logger = log
                    if (logger.isEnabled) {
                        if (it == null) {
                            Log.d(
                                if (logger === AppLog.MAIN) AppLog.baseTag() else AppLog.baseTag() + ": " + logger.name,
                                "[" + staticFileInfo.filename + "] Failed to fetch file, with no other copies available :("
                            )
                        } else {
                            Log.d(
                                if (logger === AppLog.MAIN) AppLog.baseTag() else AppLog.baseTag() + ": " + logger.name,
                                "[" + staticFileInfo.filename + "] Failed to fetch file, with no other copies available :(",
                                it
                            )
                        }
                    }
                    return@onErrorReturn UnavailableSource()
                } else {
                    val logger = log
                    if (logger.isEnabled) {
                        if (it == null) {
                            Log.d(
                                if (logger === AppLog.MAIN) AppLog.baseTag() else AppLog.baseTag() + ": " + logger.name,
                                "[" + staticFileInfo.filename + "] Failed to fetch file, using "
                                        + (if (!cacheFile.exists()) "bundled" else "old cached") + " copy"
                            )
                        } else {
                            Log.d(
                                if (logger === AppLog.MAIN) AppLog.baseTag() else AppLog.baseTag() + ": " + logger.name,
                                "[" + staticFileInfo.filename + "] Failed to fetch file, using "
                                        + (if (!cacheFile.exists()) "bundled" else "old cached") + " copy",
                                it
                            )
                        }
                    }
                    return@onErrorReturn BytesFetchJob(readBytes(), true)
                }
            }
    }

    /**
     * Chooses among three outcomes. Connected with a missing or expired copy goes to the network.
     * Otherwise, an existing copy or bundle is served immediately, and with neither the result is
     * UnavailableSource. E.g. offline with a week-old cache serves that cache without any request.
     */
    fun load(): Observable<out RefetchableSource> {
        // Recompute the cache file, since language, locale or version may have changed.
        setupCacheFile()

        val networkAvailable = FlipboardManager.instance.networkManager.isConnected()
        if (networkAvailable
            && (!cacheFile.exists() || isCacheExpired)
        ) {
            return fetchFromNetwork()
        } else if (cacheFile.exists() || staticFileInfo.bundledAssetPath != null) {
            val logger = log
            if (logger.isEnabled) {
                Log.d(
                    if (logger === AppLog.MAIN) AppLog.baseTag() else AppLog.baseTag() + ": " + logger.name,
                    "[" + staticFileInfo.filename + "] Using "
                            + (if (cacheFile.exists()) "cached" else "bundled") + " copy (network available = " + FlipboardManager.instance.networkManager.isConnected() + ", cache file exists = " + cacheFile.exists() + ", cache file expired = " + isCacheExpired + ", bundled file exists = " + (staticFileInfo.bundledAssetPath != null) + ")"
                )
            }
            // readBytes runs synchronously on the caller's thread here, before anyone subscribes.
            return Observable.just(BytesFetchJob(readBytes(), true))
        } else {
            val logger = log
            if (logger.isEnabled) {
                Log.d(
                    if (logger === AppLog.MAIN) AppLog.baseTag() else AppLog.baseTag() + ": " + logger.name,
                    "[" + staticFileInfo.filename + "] No network and no copies available :("
                )
            }
            return Observable.just(UnavailableSource())
        }
    }

    companion object {

        val log = AppLog.create("static", false)

        /**
         * Caches are created lazily per source and never removed in this class, so repeated
         * getOrCreate calls for the same source return the same object.
         */
        private val instances = LinkedHashMap<ContentSource, StaticFileCache>()

        fun getOrCreate(staticFileInfo: ContentSource): StaticFileCache {
            var cache = instances[staticFileInfo]
            if (cache == null) {
                cache = StaticFileCache(staticFileInfo)
                instances[staticFileInfo] = cache
            }
            return cache
        }

    }

}
