/*
 * Defines a dump callback plus a shared, nullable holder for it, settable only from the companion.
 */
package debug

import java.io.PrintWriter

/**
 * Interface for handling dump requests.
 */
interface DebugDumper {
    fun dump(prefix: String, writer: PrintWriter, args: Array<String>): Boolean

    companion object {
        var debugger: DebugDumper? = null
            private set
    }
}
