package flipboard.model

/**
 * One service entry of services.json: a network or publisher the app can show content from, the
 * web domains its content lives on, and the wording used when sharing from it.
 */
open class ConfigService {
    var id: String = ""
    var displayName: String? = null
    var contentDomainURLs: List<String>? = null
    var pastTenseShareAlertTitle: String? = null
    var singularShareItemString: String? = null
    var newestCommentsFirst: Boolean = false

    /** Device models (Build.MODEL) the service is offered on, where it is limited to some. */
    var whitelistedDeviceNames: List<String>? = null

    /** The name to show for the service: its display name, else its id. */
    val name: String
        get() = displayName ?: id
}
