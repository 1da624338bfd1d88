/*
 * Pairs an overflow menu option type with the action to run on a Commentary. Equality and hashing
 * use both, so options with the same type but unequal onAction values are distinct.
 */
package app.commentary

import com.flipboard.data.models.Commentary

class OverflowMenuOption(
    val optionType: OverflowMenuOptionType,
    val onAction: (Commentary) -> Unit
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OverflowMenuOption) return false

        if (optionType != other.optionType) return false
        if (onAction != other.onAction) return false

        return true
    }

    override fun hashCode(): Int {
        var result = optionType.hashCode()
        result = 31 * result + onAction.hashCode()
        return result
    }

    override fun toString(): String {
        return "OverflowMenuOption(optionType=$optionType, onAction=$onAction)"
    }
}
