/*
 * Stores a pair of booleans into two shared Ref holders, the same way FlagPairCallback does, and
 * each call overwrites the previous values.
 */
package flipboard.gui.section

import kotlin.jvm.internal.Ref

private class FlagPairCallbackAlt(
        private val firstFlag: Ref.BooleanRef,
        private val secondFlag: Ref.BooleanRef,
) : (Boolean, Boolean) -> Unit {

    override fun invoke(z1: Boolean, z2: Boolean) = setAltFlags(z1, z2)

    fun setAltFlags(z1: Boolean, z2: Boolean) {
        firstFlag.element = z1
        secondFlag.element = z2
    }
}
