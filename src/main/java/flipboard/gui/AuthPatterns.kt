package flipboard.gui

import java.util.regex.Pattern

/** Patterns the sign-in screens check their input with. */
object AuthPatterns {
    /** A username: 3 to 15 ASCII letters, digits or underscores. */
    @JvmField
    val usernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
}
