/*
 * Writes both booleans it receives into two shared Ref holders, so code holding the same holders
 * sees the latest pair.
 */
package flipboard.gui.section

import kotlin.jvm.internal.Ref

private class FlagPairCallback(
        private val firstFlag: Ref.BooleanRef,
        private val secondFlag: Ref.BooleanRef,
) : (Boolean, Boolean) -> Unit {

    override fun invoke(z1: Boolean, z2: Boolean) = setFlags(z1, z2)

    fun setFlags(z1: Boolean, z2: Boolean) {
        firstFlag.element = z1
        secondFlag.element = z2
    }
}
