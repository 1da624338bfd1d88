package onboarding

import app.events.MessageBus
import flipboard.service.User

/** Shared state of the first-launch and sign-in flows. */
object OnboardingUtil {
    /** Posted with the new user each time another user becomes the current one (sign-in, sign-out). */
    val userChangedBus: MessageBus<User> = MessageBus()
}
