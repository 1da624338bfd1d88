package haptics

import haptics.d_2

/**
 * Equality compares the wrapped Int, so a fresh instance from each getter still matches.
 */
@kotlin.jvm.JvmInline
value class HapticFeedbackType(private val value: Int) {
    companion object {
        val LongPress: HapticFeedbackType
            get() = HapticFeedbackType(d_2.a())
        val TextHandleMove: HapticFeedbackType
            get() = HapticFeedbackType(d_2.b())
    }
}
