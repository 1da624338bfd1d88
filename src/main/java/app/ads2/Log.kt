package app.ads2

/** The log channel of the section-action callbacks (promote to cover, remove from magazine...). */
internal val log: Logger by lazy { Logger("section_actions", false) }

/** Logs the message [message] builds at debug level; it is built only when the channel is on. */
internal inline fun Logger.d(message: () -> String) {
    if (isEnabled) {
        d(message())
    }
}

/** Logs the message [message] builds at info level; it is built only when the channel is on. */
internal inline fun Logger.i(message: () -> String) {
    if (isEnabled) {
        info("%s", message())
    }
}

/** Logs the message [message] builds as a warning; it is built only when the channel is on. */
internal inline fun Logger.w(message: () -> String) {
    if (isEnabled) {
        warn("%s", message())
    }
}
