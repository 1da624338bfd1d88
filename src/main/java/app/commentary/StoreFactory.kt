/*
 * Builds a CommentaryRepository from a flap service and two callbacks, passing them through
 * unchanged.
 */
package app.commentary

import app.flap.FlapService
import flipboard.toolbox.usage.UsageEvent

object StoreFactory {

    fun create(
        flapService: FlapService,
        getMutedAuthorsFunction: () -> List<String>,
        getCommonItemUsageEvent: (
            UsageEvent.EventCategory,
            UsageEvent.EventAction,
            String?,
            String?
        ) -> UsageEvent?
    ): CommentaryRepository {
        // Each call makes a new repository, and no instance is cached here.
        return CommentaryRepository(
            flapService,
            getMutedAuthorsFunction,
            getCommonItemUsageEvent
        )
    }
}
