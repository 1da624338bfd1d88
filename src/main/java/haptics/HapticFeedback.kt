/*
 * A single-method interface that triggers haptic feedback of a given type.
 */
package haptics

/**
 * Gives the user haptic feedback of a [HapticFeedbackType]; [HapticView] does it through a view.
 */
interface HapticFeedback {
    fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType)
}
