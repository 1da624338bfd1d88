package flipboard.model.flapresponse

/**
 * The answer to adding sections to the home carousel favourites.
 */
class AddFavoritesResponse : FlipboardBaseResponse() {
    /** On failure, the favorites the server has now. */
    var favorites: FavoritesResponse? = null
    /** On failure, whether it failed because the carousel holds the most favorites it can. */
    var maxReached: Boolean = false
}
