package mention

import com.flipboard.data.models.ValidSectionLink

/** The link to the author among these links; null when there is none. */
fun List<ValidSectionLink>.authorLink(): ValidSectionLink? = firstOrNull { it.isAuthor }

/** The link to a magazine among these links (where the content was flipped to); null when there is none. */
fun List<ValidSectionLink>.magazineLink(): ValidSectionLink? =
    firstOrNull { it.feedType == "magazine" || it.type == "magazine" }
