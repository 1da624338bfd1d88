package flipboard.activities

/**
 * Remembers which shares started from one screen were carried out, by the key the share was
 * started under, so the screen can tell a finished share from an abandoned one.
 */
class ShareTracker {
    private val sharedKeys = LinkedHashSet<String>()

    /** The share started under [shareKey] was carried out. */
    @Synchronized
    fun onShared(shareKey: String) {
        sharedKeys.add(shareKey)
    }

    /** Whether the share started under [shareKey] was carried out. */
    @Synchronized
    fun wasShared(shareKey: String): Boolean = shareKey in sharedKeys

    /** How many shares were carried out from this screen. */
    @get:Synchronized
    val sharedCount: Int
        get() = sharedKeys.size
}
