package app.ads2

/** The log channel of the section-action callbacks (promote to cover, remove from magazine...). */
internal val log: Logger by lazy { Logger("section_actions", false) }

/** Logs the message [message] builds at debug level; it is built only when the channel is on. */
internal inline fun Logger.d(message: () -> String) {
    if (isEnabled) {
        d(message())
    }
}
