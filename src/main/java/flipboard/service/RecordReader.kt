package flipboard.service

/**
 * Reads the columns of one stored row (e.g. a row of the accounts table) by column name.
 */
interface RecordReader {
    /** The integer in [column]; 0 when it is null. */
    fun getInt(column: String): Int

    /** The blob in [column]; null when it is null. */
    fun getBytes(column: String): ByteArray?

    /** The text in [column]; null when it is null. */
    fun getString(column: String): String?
}
