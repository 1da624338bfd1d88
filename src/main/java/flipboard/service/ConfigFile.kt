/*
 * Keeps one remote config file on disk in step with the server. refresh runs download on an io
 * thread. download sends the stored validators only while the file exists, writes a new body to a
 * temp file and renames it over the old one, then stores the response's ETag and Last-Modified in
 * prefs under keys named after the file. Each replacement is pushed to observeChanges subscribers,
 * while errors and unsuccessful responses end silently.
 */
package flipboard.service

import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.io.File
import java.io.IOException

/**
 * A configuration file the app fetches from the server's static files (v1/static/[name]) and
 * keeps in [file]. [refresh] downloads it again, sending the stored ETag / Last-Modified so an
 * unchanged file is not sent twice; each new copy is announced through [observeChanges].
 */
class ConfigFile(
    val name: String,
    private val file: File,
    private val prefs: SharedPreferences,
    private val apiProvider: () -> FlipboardApi,
) {
    /**
     * Serialized, so onNext calls from overlapping refreshes on different io threads are not
     * delivered to subscribers at the same time.
     */
    private val changes: Subject<ConfigFile> = PublishSubject.create<ConfigFile>().toSerialized()

    private val etagKey get() = "remote_file_etag_$name"
    private val lastModifiedKey get() = "remote_file_last_modified_$name"

    fun getFile(): File = file

    /** The ETag and the Last-Modified value the server sent with the stored copy. */
    fun getModificationInfo(): Pair<String?, String?> =
        prefs.getString(etagKey, null) to prefs.getString(lastModifiedKey, null)

    /** The stored copy, or null when nothing was downloaded yet or it can't be read. */
    fun readBytes(): ByteArray? = try {
        if (file.exists()) file.readBytes() else null
    } catch (e: IOException) {
        null
    }

    /** Emits this file each time a new copy has been stored. */
    fun observeChanges(): Observable<ConfigFile> = changes

    /**
     * Downloads the file on the io scheduler. A 304 (not modified) and failures keep the stored
     * copy.
     */
    fun refresh() {
        // The empty error handler swallows exceptions, so a failed refresh leaves the file and
        // prefs as they were and emits nothing.
        Observable.fromCallable { download() }
            .subscribeOn(Schedulers.io())
            .subscribe({ changed -> if (changed) changes.onNext(this) }, { })
    }

    @Synchronized
    private fun download(): Boolean {
        // Without the file on disk no validators are sent, so the server cannot answer 304 and
        // leave nothing stored.
        val (etag, lastModified) = if (file.exists()) getModificationInfo() else (null to null)
        val response = apiProvider().fetchStaticFile(name, etag, lastModified, null, null).execute()
        // Retrofit counts only 200–299 as success, so a 304 takes this branch and returns false
        // with the stored copy kept.
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return false
        }
        val body = response.body() ?: return false
        // The body goes to a temp file first, so a write that fails partway leaves the stored copy
        // untouched.
        val temp = File(file.path + ".temp")
        file.parentFile?.mkdirs()
        body.use { temp.writeBytes(it.bytes()) }
        if (!temp.renameTo(file)) {
            temp.delete()
            throw IOException("Couldn't rename $temp to $file")
        }
        // A missing header stores null, which removes the key, so the next request sends no stale
        // validator.
        prefs.edit()
            .putString(etagKey, response.headers()["ETag"])
            .putString(lastModifiedKey, response.headers()["Last-Modified"])
            .apply()
        return true
    }
}
