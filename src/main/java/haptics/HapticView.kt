package haptics

import android.view.HapticFeedbackConstants
import android.view.View
import haptics.a_2

/**
 * Implementation of [a_2] based on Android OS [View.performHapticFeedback].
 */
class HapticView(private val view: View) : a_2 {
    /**
     * Any other type makes no call to the view, so no feedback is given.
     */
    override fun a(hapticFeedbackType: HapticFeedbackType) {
        when {
            // Compared by wrapped value, because each getter call builds a new instance.
            hapticFeedbackType == HapticFeedbackType.LongPress -> {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }

            hapticFeedbackType == HapticFeedbackType.TextHandleMove -> {
                view.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE)
            }
        }
    }
}
