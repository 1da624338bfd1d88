package flipboard.service

/**
 * Helper to allow code to refer to specific types of content.
 *
 * @param filename The file name of this content.
 * @param bundledAssetPath The path of a bundled starting version of this content, if any.
 * @param extraParams Additional params for this content.
 */
enum class ContentSource(
    val filename: String,
    val bundledAssetPath: String?,
    val extraParams: Map<String, Any>
) {
    /**
     * There is no bundled starting version. extraParams holds a single "tv" entry set to 1.
     */
    CONTENT_GUIDE(
        filename = "contentGuide.json",
        bundledAssetPath = null,
        extraParams = mapOf("tv" to 1)
    )
}
