/*
 * Sends each throwable to logNonFatal with null as the second argument.
 */
package flipboard.gui.section

import util.logNonFatal

internal object ThrowableReporter : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        logNonFatal(it, null)
    }
}
