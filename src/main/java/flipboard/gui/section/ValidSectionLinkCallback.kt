/*
 * Opens a validated section link by building a launcher from it and launching that from the given
 * activity, tagged with the origin.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity

private class ValidSectionLinkCallback(
        private val activity: FlipboardActivity,
        private val origin: String,
) : (ValidSectionLink) -> Unit {

    override fun invoke(p1: ValidSectionLink) = openSectionLink(p1)

    fun openSectionLink(it: ValidSectionLink) {
        SectionLauncher.from(it).launch(activity, origin)
    }
}
