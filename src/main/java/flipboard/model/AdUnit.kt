package flipboard.model

/**
 * One ad unit the server allows in a feed: its network [type] ("dfp" for Google Ad Manager), the
 * [unit_id] to request, and the key-values ([kvs]) sent with the request as custom targeting.
 */
class AdUnit(
    var type: String? = null,
    var unit_id: String? = null,
    var kvs: Map<String, Any>? = null,
)
