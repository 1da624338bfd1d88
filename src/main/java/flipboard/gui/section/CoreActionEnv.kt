package flipboard.gui.section

/**
 * How one core action button is shown: its [count] (likes, comments...), whether the user has
 * already done it ([isSelected], e.g. liked), whether it can be used at all ([isEnabled]), and
 * whether its count opens the list behind it ([isInteractive]).
 */
data class CoreActionEnv(
    val count: Int = 0,
    val isSelected: Boolean = false,
    val isEnabled: Boolean = true,
    val isInteractive: Boolean = true,
)
