package logging

import util.Logger

/** Log channels for developer diagnostics, off unless turned on in the developer settings. */
object DebugLog {
    /** Request tracing: when enabled, Flap requests ask the server to trace them. */
    @JvmField
    val tracing: Logger = Logger.getOrCreate("tracing")
}
