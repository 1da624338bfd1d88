/*
 * Reads the current row of an Android Cursor into a map from column name to value, so the typed
 * getters work after the cursor moves on or closes. Integers are kept as Long and floats as
 * Double. SQL NULL and any other type become null.
 */
package flipboard.service

import android.database.Cursor

/**
 * One stored row, read by column name: the blob and number columns a saved object is rebuilt
 * from (for a section: "descriptor", "pos" and "id").
 */
class ValueHolderDescriptor(private val values: Map<String, Any?>) {

    /** The blob of column [name]; null when the column is absent or holds no blob. */
    fun getBytes(name: String): ByteArray? = values[name] as? ByteArray

    /** The number in column [name]; 0 when the column is absent or not a number. */
    fun getInt(name: String): Int = (values[name] as? Number)?.toInt() ?: 0

    /**
     * Any stored value comes back as its toString text, so an integer column gives its decimal
     * digits; null when the column is absent or was NULL.
     */
    fun getString(name: String): String? = values[name]?.toString()

    companion object {
        /** The values of the cursor's current row. */
        @JvmStatic
        fun fromCursor(cursor: Cursor): ValueHolderDescriptor {
            val values = HashMap<String, Any?>()
            for (i in 0 until cursor.columnCount) {
                values[cursor.getColumnName(i)] = when (cursor.getType(i)) {
                    Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
                    Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                    Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                    else -> null
                }
            }
            return ValueHolderDescriptor(values)
        }
    }
}
