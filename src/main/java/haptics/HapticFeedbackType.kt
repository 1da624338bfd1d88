/*
 * Wraps a platform haptic code in an inline value class, exposing long-press and text-handle-move
 * kinds through companion getters.
 */
package haptics

@kotlin.jvm.JvmInline
value class HapticFeedbackType(private val value: Int) {
    companion object {
        val LongPress: HapticFeedbackType
            get() = HapticFeedbackType(PlatformHapticFeedbackType.LongPress)
        val TextHandleMove: HapticFeedbackType
            get() = HapticFeedbackType(PlatformHapticFeedbackType.TextHandleMove)
    }
}
