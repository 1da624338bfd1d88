/*
 * Forwards a checked value as the callback's first flag, with the second always false.
 */
package flipboard.gui.section

internal class FirstFlagHandler(private val callback: (first: Boolean, second: Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        callback(checked, false)
    }
}
