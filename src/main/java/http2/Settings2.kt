package http2

class Settings2 {
    /** Bitfield of which flags that values
     * contains. */
    private var set: Int = 0
    /**
     * Indexed by setting id, so ids run from 0 to COUNT - 1.
     */
    private val values = IntArray(Companion.COUNT)

    operator fun get(id: Int): Int {
        return values[id]
    }

    /**
     * Returns -1 if unset.
     */
    fun getHeaderTableSize(): Int {
        // -1 is the unset marker, so callers must check before using the value as a size.
        return if (((set and (1 shl Companion.HEADER_TABLE_SIZE)) != 0)) values[Companion.HEADER_TABLE_SIZE] else -1
    }

    fun getInitialWindowSize(): Int {
        return if (((set and (1 shl Companion.INITIAL_WINDOW_SIZE)) != 0)) values[Companion.INITIAL_WINDOW_SIZE] else Companion.DEFAULT_INITIAL_WINDOW_SIZE
    }

    fun getMaxConcurrentStreams(): Int {
        // An unset limit means no cap on concurrent streams.
        return if (((set and (1 shl Companion.MAX_CONCURRENT_STREAMS)) != 0)) values[Companion.MAX_CONCURRENT_STREAMS] else Int.MAX_VALUE
    }

    fun getMaxFrameSize(defaultValue: Int): Int {
        // The caller supplies the fallback because this class keeps no default frame size.
        return if (((set and (1 shl Companion.MAX_FRAME_SIZE)) != 0)) values[Companion.MAX_FRAME_SIZE] else defaultValue
    }

    operator fun set(id: Int, value: Int): Settings2 {
        // Ids outside 0..9 are dropped without touching the bitfield.
        if (id < 0 || id >= values.size)
            return this // Ignore unsupported setting id.
        // Mark the id as present; for example, id 4 sets bit 16.
        set = set or (1 shl id)
        values[id] = value
        return this
    }

    fun isSet(id: Int): Boolean {
        val bit = 1 shl id
        return set and bit != 0
    }

    fun size(): Int {
        // Counts the ids that were set, not the ids whose value is nonzero.
        return Integer.bitCount(this.set)
    }

    /**
     * Copies only the ids set in other; ids unset there keep their current value here.
     */
    fun merge(other: Settings2) {
        for (i in 0 until Settings2.COUNT) {
            if (!other.isSet(i)) continue
            this[i] = other[i]
        }
    }

    companion object {

        /** Header table size in octets. */
        internal const val HEADER_TABLE_SIZE = 1
        internal const val MAX_CONCURRENT_STREAMS = 4
        /** Window size in octets. */
        internal const val INITIAL_WINDOW_SIZE = 7

        /** Total number of settings. */
        internal const val COUNT = 10

        /** Max size of a data frame, in octets.  */
        internal const val MAX_FRAME_SIZE = 5

        /** The default window size. */
        const val DEFAULT_INITIAL_WINDOW_SIZE = 65535
    }
}
