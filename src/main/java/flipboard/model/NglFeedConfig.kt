package flipboard.model

/**
 * The sections the config marks as shown in the next-generation layout (NGL), by remote id.
 */
class NglFeedConfig(
    var remoteIds: List<String> = emptyList(),
    var layout: String? = null,
)
