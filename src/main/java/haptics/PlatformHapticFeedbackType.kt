/*
 * Holds the two Android haptic constants in use, as plain Int values visible only inside this
 * module.
 */
package haptics

import android.view.HapticFeedbackConstants

/**
 * The platform haptic constants wrapped by [HapticFeedbackType]; [HapticView] maps them back to
 * [android.view.View.performHapticFeedback] calls.
 */
internal object PlatformHapticFeedbackType {
    val LongPress: Int = HapticFeedbackConstants.LONG_PRESS
    val TextHandleMove: Int = HapticFeedbackConstants.TEXT_HANDLE_MOVE
}
