/*
 * Searches profiles for a mention query on the IO dispatcher and maps the results to Mention
 * objects. Only the first stream of a successful response is used. An unsuccessful response, a
 * missing body or no streams yields an empty list, and an absent id, username or display name
 * becomes an empty string.
 */
package app.mentions

import app.feed.video.Mention
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import networking.FlapService

class MentionsRepository(
    private val flapService: FlapService,
) {
    suspend fun searchMentions(query: String): List<Mention> =
        withContext(Dispatchers.IO) {
            flapService
                .search(
                    query,
                    "profile",
                ).let {
                    if (it.isSuccessful) {
                        it.body()
                    } else {
                        null
                    }
                }?.stream
                ?.firstOrNull()
                ?.searchResultItems
                ?.map { result ->
                    Mention(
                        id = result.id ?: "",
                        username = result.username ?: "",
                        displayName = result.displayName ?: "",
                        avatarUrl = result.avatarUrl,
                        imageUrl = result.imageUrl,
                        url = result.url,
                    )
                } ?: listOf()
        }
}
