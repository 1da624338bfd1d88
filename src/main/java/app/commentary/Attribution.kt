package app.commentary

import com.flipboard.data.models.ValidSectionLink

/**
 * Who shared the content and how: the caption [text] and its section links, the sharer's name
 * and avatar, the magazine it was flipped into, when ([dateCreated], null when unknown);
 * [fromMagazine] when it was posted to a magazine, [referencesSection] when the attribution is the
 * content itself.
 */
data class Attribution(
    val text: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val authorDisplayName: String?,
    val authorAvatarUrl: String?,
    val targetMagazineTitle: String?,
    val dateCreated: Long?,
    val fromMagazine: Boolean,
    val referencesSection: Boolean,
) {
    /** The caption written with the share, by the name the comment screen reads. */
    val caption: String?
        get() = text
}
