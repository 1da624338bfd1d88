package flipboard.service

/**
 * The bytes of a file just downloaded from the server: fresh, so no refetch needs scheduling.
 */
class ByteFileContent(fileBytes: ByteArray?) : CachedFileBytes(fileBytes, false)
