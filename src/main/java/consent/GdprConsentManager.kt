/*
 * needsConsent asks ConsentManager whether GDPR consent must still be requested. onConsentReady
 * posts to readyEvents so that waiting ad requests retry.
 */
package consent

import app.events.MessageBus
import flipboard.service.FlipboardManager

/**
 * GDPR consent for personalized ads, as far as ad requests are concerned: whether they must wait
 * for the user's answer, and an event when the answer is in.
 */
object GdprConsentManager {
    /** Posted each time the user's GDPR consent answer becomes available. */
    val readyEvents: MessageBus<Unit> = MessageBus()

    /** Whether GDPR applies to the user and they have not answered the consent form yet. */
    @JvmStatic
    fun needsConsent(): Boolean = ConsentManager.shouldRequestConsent(FlipboardManager.instance.appContext)

    /** The consent tool stored the user's answer: ad requests that waited for it may go ahead. */
    @JvmStatic
    fun onConsentReady() {
        // Every call posts, so repeated answers reach subscribers repeatedly.
        readyEvents.post(Unit)
    }
}
