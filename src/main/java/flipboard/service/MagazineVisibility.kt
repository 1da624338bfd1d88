package flipboard.service

/** Who can see a magazine; [key] is the value the server takes and sends for it. */
enum class MagazineVisibility(val key: String) {
    publicMagazine("public"),
    privateMagazine("private");

    companion object {
        /** The visibility whose key is [key]; null when none matches. */
        @JvmStatic
        fun fromKey(key: String?): MagazineVisibility? = values().firstOrNull { it.key == key }
    }
}
