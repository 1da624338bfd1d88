package flipboard.service

/**
 * The message the server sends with a feed whose service wants the user to log in again (a
 * "relogin" action): the user is asked to log in to [AppPromptManager.promptRelogin]'s service.
 */
object SectionMessages {
    /**
     * Prompts the re-login to [service] for the feed [remoteId], with [message] when the server
     * gave one. In the home carousel ([keepOpen]) cancelling leaves the screen open; in a section
     * screen it closes it.
     */
    @JvmStatic
    fun show(service: String?, remoteId: String, message: String?, keepOpen: Boolean) =
        AppPromptManager.promptRelogin(service, remoteId, message, keepOpen)
}
