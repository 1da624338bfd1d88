package ads

/**
 * What a feed allows the ads it asks for to be: [allowBanner] for display banners, [allowVideo]
 * for video ads, and extra targeting [keywords].
 */
data class AdRequestOptions(
    val allowBanner: Boolean = true,
    val allowVideo: Boolean = true,
    val keywords: List<String> = emptyList(),
)
