/*
 * Describes one magazine as the server lists it. The defaults mark an unset magazine as public, of
 * feed type "magazine" and on the "flipboard" service. Visibility is read through
 * isMagazineVisible, which only the private setting turns false, so a null visibility also counts
 * as visible.
 */
package flipboard.model

import flipboard.service.MagazineVisibility

/**
 * A magazine a user owns or contributes to, as the server lists it.
 */
class Magazine(
    var remoteid: String? = null,
    var title: String? = null,
    var description: String? = null,
    var feedType: String? = "magazine",
    var image: Image? = null,
    /** Who can see the magazine; the server sends "public" or "private". */
    var magazineVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
    /** The id to flip items into (differs from [remoteid] for some magazines). */
    var magazineTarget: String? = null,
    var magazineContributorsCanInviteOthers: Boolean = false,
    var author: Author? = null,
    /** The service the magazine lives on ("flipboard"). */
    var service: String? = "flipboard",
    /** The cover image URL, when the server sends one apart from [image]. */
    var imageURL: String? = null,
    /** When the magazine was made, in milliseconds. */
    var magazineDateCreated: Long? = null,
    var magazineCategory: String? = null,
    /** Whether this is one of the magazines every account starts with. */
    var magazineIsDefault: Boolean = false,
) {
    /** Whether everyone can see the magazine. */
    val isMagazineVisible: Boolean
        /**
         * The JvmName renames the Java getter, which would otherwise clash with the
         * isMagazineVisible() function below. Comparing against privateMagazine, rather than
         * checking for publicMagazine, is what makes a null visibility read as visible.
         */
        @JvmName("magazineVisible") get() = magazineVisibility != MagazineVisibility.privateMagazine

    /** Same as [isMagazineVisible]. */
    fun isMagazineVisible(): Boolean = isMagazineVisible
}
