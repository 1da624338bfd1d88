/*
 * Wraps fetched file bytes and a refetch flag, passing both straight to CachedFileBytes.
 */
package flipboard.service

class BytesFetchJob(fileBytes: ByteArray?, shouldScheduleRefetch: Boolean) : CachedFileBytes(fileBytes, shouldScheduleRefetch)
