package flipboard.model

/**
 * A magazine a user owns or contributes to, as the server lists it.
 */
class Magazine(
    var remoteid: String? = null,
    var title: String? = null,
    var description: String? = null,
    var feedType: String? = "magazine",
    var image: Image? = null,
    /** "public" or "private". */
    var magazineVisibility: String? = "public",
    /** The id to flip items into (differs from [remoteid] for some magazines). */
    var magazineTarget: String? = null,
    var magazineContributorsCanInviteOthers: Boolean = false,
    var author: Author? = null,
) {
    /** Whether everyone can see the magazine. */
    val isMagazineVisible: Boolean
        get() = magazineVisibility == null || magazineVisibility == "public"
}
