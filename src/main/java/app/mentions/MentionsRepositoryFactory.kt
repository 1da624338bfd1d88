/*
 * Builds a new MentionsRepository around the given service on each call.
 */
package app.mentions

import networking.FlapService

object MentionsRepositoryFactory {
    fun createMentionsRepository(flapService: FlapService): MentionsRepository = MentionsRepository(flapService)
}
