/*
 * Describes one service entry and derives display strings from it. name falls back from the
 * display name to the id. The share word and the sign-in text treat blank values as absent. The
 * share word's fallback reads a string resource through the app manager's context, so that manager
 * must already be set up with a context when it is called. Several fields are plain server values
 * that other code reads directly.
 */
package flipboard.model

/**
 * One service entry of services.json: a network or publisher the app can show content from, the
 * web domains its content lives on, and the wording used when sharing from it.
 */
open class ConfigService {
    /**
     * Empty by default; name shows it whenever displayName is null.
     */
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

    /** The colour (hex RGB, no "#") of the service's tile in the contents grid; null for default. */
    var tocServiceTileColor: String? = null

    /** The sign-in call to action on the service's tile, e.g. "Sign in to see your feed". */
    var tocSignInTextString: String? = null

    /**
     * What one shared item of the service is called in the share action ("Share", "Retweet"...):
     * the service's own word, else the app's.
     */
    fun singularShareItemString(): String =
        singularShareItemString?.takeIf { it.isNotBlank() }
            ?: flipboard.service.FlipboardManager.instance.appContext.getString(app.R.string.share_button_text)

    /** The sign-in text of the service's tile, or null when the service sets none. */
    fun tocSignInText(): String? = tocSignInTextString?.takeIf { it.isNotBlank() }
}
