/*
 * A singleton string predicate that returns false for every input.
 */
package flipboard.gui

object AlwaysFalseStringFunction : (String) -> Boolean {
    override fun invoke(value: String): Boolean {
        return false
    }
}
