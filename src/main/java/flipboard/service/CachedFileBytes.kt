package flipboard.service

/**
 * The bytes of a locally cached copy of a remote file, and whether a fresh copy should be
 * fetched later.
 */
open class CachedFileBytes(private val fileBytes: ByteArray?, shouldScheduleRefetch: Boolean) : RefetchableSource(shouldScheduleRefetch) {
    /** The file's bytes; null when no copy could be read. */
    fun getFileBytes(): ByteArray? = fileBytes
}
