package flipboard.model

/**
 * A section offered when the app is first started, as the config file lists it.
 */
class FirstRunSection(
    var remoteid: String = "",
    var feedType: String? = null,
    var title: String? = null,
    var imageURL: String? = null,
)
