/*
 * Forwards a checked value as the callback's second flag, with the first always false.
 */
package flipboard.gui.section

internal class SecondFlagHandler(private val callback: (first: Boolean, second: Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        callback(false, checked)
    }
}
