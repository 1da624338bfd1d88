package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesRepository
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Run once a favorite was removed in the favorites-full alert's reorder sheet. It retries an add
 * with the same origin and retry flag, so another InvalidStateException alerts again.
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
