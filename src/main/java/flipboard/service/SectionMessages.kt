package flipboard.service

import android.widget.Toast

/**
 * Shows the messages the server sends along with a section's feed ("this feed is private"...),
 * each one once per section while the app runs.
 */
object SectionMessages {
    private val shown = HashSet<String>()

    /**
     * Shows [message] of the feed [remoteId] of [service]. Feeds preloaded in the home carousel
     * ([isInHomeCarousel]) keep their message for when they are opened as a section screen.
     */
    @JvmStatic
    fun show(service: String?, remoteId: String, message: String?, isInHomeCarousel: Boolean) {
        if (message.isNullOrBlank() || isInHomeCarousel) return
        val key = "$service|$remoteId|$message"
        synchronized(shown) {
            if (!shown.add(key)) return
        }
        Toast.makeText(FlipboardManager.instance.appContext, message, Toast.LENGTH_LONG).show()
    }
}
