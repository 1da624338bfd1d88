/*
 * Holds one action button's display state as Compose snapshot state, so composables that read
 * these properties recompose when a holder changes them. The constructor seeds count and the three
 * flags; profile starts null and isSpecialKind false, and both are set afterwards by whoever owns
 * the instance.
 */
package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * How one core action button is shown: its [count] (likes, comments...), whether the user has
 * already done it ([isSelected], e.g. liked), whether it can be used at all ([isEnabled]), and
 * whether its count opens the list behind it ([isInteractive]). [profile] is the feed type of the
 * section the button acts in. Each field is Compose state, so a bar showing it redraws when a
 * holder changes it in place.
 */
class CoreActionEnv(
    count: Int = 0,
    isSelected: Boolean = false,
    isEnabled: Boolean = true,
    isInteractive: Boolean = true,
) {
    var count: Int by mutableStateOf(count)
    var isSelected: Boolean by mutableStateOf(isSelected)
    var isEnabled: Boolean by mutableStateOf(isEnabled)
    var isInteractive: Boolean by mutableStateOf(isInteractive)
    /**
     * Not a constructor parameter; stays null until assigned.
     */
    var profile: String? by mutableStateOf(null)

    /** Whether the button belongs to a special feed (bundles, video, premium...). */
    var isSpecialKind: Boolean by mutableStateOf(false)
}
