/*
 * Wraps a SectionNavigator built from a section link in a small launcher. The private constructor
 * makes from() the only way to get one, and launch just passes the context and navFrom on to the
 * navigator.
 */
package flipboard.gui.section

import android.content.Context
import com.flipboard.data.models.ValidSectionLink

/**
 * Opens the section a link points at: `SectionLauncher.from(link).launch(context, navFrom)`.
 * The section screen is built and started by [SectionNavigator].
 */
class SectionLauncher private constructor(private val navigator: SectionNavigator) {

    /** Starts the section's screen from [context]; [navFrom] tells where the user came from. */
    fun launch(context: Context, navFrom: String) {
        navigator.launchSection(context, navFrom)
    }

    companion object {
        @JvmStatic
        fun from(link: ValidSectionLink): SectionLauncher = SectionLauncher(SectionNavigator.fromSectionLink(link))
    }
}
