package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesRepository
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Run after sign-in. It retries an add with the same origin and retry flag, so another
 * InvalidStateException prompts again.
 */
class RetryFavoriteAction(
    val section: Section,
    val navFromForFavorite: String,
    val activity: FlipboardActivity,
    val eventType: UsageEvent.EventDataType,
    val navMethod: UsageEvent.MethodEventData,
    val navFrom: String,
    val retry: Boolean) : () -> Unit {

    override fun invoke() {
        val addToFavoritesObservable = FavoritesRepository.addFavorite(section, navFromForFavorite)
        MagazineMenuActions.addToFavoritesWithRetry(
            addToFavoritesObservable,
            activity,
            navFromForFavorite,
            section,
            eventType,
            navMethod,
            navFrom,
            retry
        )
    }

}
