/*
 * Maps each supported haptic kind to its HapticFeedbackConstants value and plays it on the wrapped
 * view.
 */
package haptics

import android.view.HapticFeedbackConstants
import android.view.View
import haptics.HapticFeedback

/**
 * Implementation of [HapticFeedback] based on Android OS [View.performHapticFeedback].
 */
class HapticView(private val view: View) : HapticFeedback {
    override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {
        // Equality compares the wrapped codes; any other kind matches no branch and produces no
        // feedback.
        when {
            hapticFeedbackType == HapticFeedbackType.LongPress -> {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }

            hapticFeedbackType == HapticFeedbackType.TextHandleMove -> {
                view.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE)
            }
        }
    }
}
