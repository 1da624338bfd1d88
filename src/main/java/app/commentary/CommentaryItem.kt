package app.commentary

import com.flipboard.data.models.ValidSectionLink

/**
 * The content a comment screen is about: its [title], [text] and description, the sections it
 * links to, its largest image; [isMagazine] when it is a status posted to a magazine, and
 * [referencesSection] when the attribution shown with it is the content itself.
 */
data class CommentaryItem(
    val title: String?,
    val text: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val itemDescription: String?,
    val largestImageUrl: String?,
    val isMagazine: Boolean,
    val referencesSection: Boolean,
)
