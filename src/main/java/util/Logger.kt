/*
 * Keeps named log channels in one shared registry, so every caller asking for a name gets the same
 * Logger and its enabled switch applies to all of them. Each message goes to logcat under a tag
 * built from the shared base tag and to logging.LogBuffer with its level letter; debug and info
 * lines are written only while the channel is enabled, warnings and errors always. Loggers are
 * made only through the companion, which creates missing ones on first use; the main channel
 * exists from the start and is enabled. The many companion aliases all lead to the same main
 * channel, tag or registry.
 */
package util

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * A named log channel. Messages go to logcat under [tag] (the main logger) or "tag: name"
 * (every other logger), and only while the logger is enabled.
 */
class Logger private constructor(val name: String, isEnabled: Boolean) {

    /** Whether debug and info lines of this channel are written. */
    var isEnabled: Boolean = isEnabled
        /**
         * The getter is renamed on the JVM because its default name, isEnabled(), would clash with
         * the isEnabled() function below.
         */
        @JvmName("isEnabledFlag") get

    /** The same as [isEnabled], for callers that ask with a call. */
    fun isEnabled(): Boolean = isEnabled

    /**
     * Built on every read, so a change to tag shows on the next line; e.g. tag "flipboard" with a
     * logger named "feed" gives "flipboard: feed".
     */
    private val logTag: String
        get() = if (this === main) tag else "$tag: $name"

    /** Writes the debug line [message] builds, building it only when this channel is enabled. */
    inline fun d(message: () -> String) {
        // Inline, so message() runs only when enabled and costly string building is skipped for a
        // disabled channel.
        if (isEnabled) debugLine(message())
    }

    /** Writes [message] as a debug line (see [d]). */
    fun debugLine(message: String) {
        if (isEnabled) {
            Log.d(logTag, message)
            logging.LogBuffer.append('D', logTag, message)
        }
    }

    fun debug(format: String, vararg args: Any?) {
        if (isEnabled) {
            // The format is applied only when enabled, so a disabled channel pays nothing for its
            // arguments beyond the varargs array.
            val message = StringFormatter.format(format, *args)
            Log.d(logTag, message)
            logging.LogBuffer.append('D', logTag, message)
        }
    }

    fun info(format: String, vararg args: Any?) {
        if (isEnabled) {
            val message = StringFormatter.format(format, *args)
            Log.i(logTag, message)
            logging.LogBuffer.append('I', logTag, message)
        }
    }

    /**
     * Warnings are always written, whether or not the logger is enabled.
     */
    fun warn(format: String, vararg args: Any?) {
        val message = StringFormatter.format(format, *args)
        Log.w(logTag, message)
        logging.LogBuffer.append('W', logTag, message)
    }

    fun error(format: String, vararg args: Any?) {
        val message = StringFormatter.format(format, *args)
        Log.e(logTag, message)
        logging.LogBuffer.append('E', logTag, message)
    }

    /** Logs [t] with its stack trace; always written, like [warn]. */
    fun logException(t: Throwable) {
        // Unlike warn, this goes only to logcat, not to LogBuffer.
        Log.w(logTag, t.toString(), t)
    }

    /** Logs [t] with its stack trace at debug level, when this logger is enabled. */
    fun debugException(t: Throwable) {
        if (isEnabled()) {
            Log.d(logTag, t.toString(), t)
        }
    }

    /** The logger's [name], for callers that ask with a call. */
    @JvmName("loggerName")
    fun getName(): String = name

    override fun toString(): String = "Logger($name, enabled=$isEnabled)"

    companion object {
        /** The channel of debugging details ("debug"), off unless switched on. */
        @JvmStatic
        fun getDebugLogger(): Logger = getOrCreate("debug")

        /** The tag all app log lines are written under. */
        @JvmField
        var tag: String = "flipboard"

        /**
         * Must stay declared before main, whose initializer registers itself here; companion
         * properties initialize in order. getOrPut on a ConcurrentMap never replaces a present
         * key, so racing callers share one Logger, and whichever call creates it sets its starting
         * enabled state.
         */
        private val loggers = ConcurrentHashMap<String, Logger>()

        /** The main channel, enabled by default. */
        @JvmField
        val main: Logger = Logger("main", true).also { loggers["main"] = it }

        /**
         * Returns the logger registered under [name], creating it (disabled) on first use, so
         * every caller asking for the same name shares one logger.
         */
        @JvmStatic
        fun getOrCreate(name: String): Logger = loggers.getOrPut(name) { Logger(name, false) }

        /** The shared logger for [name], as [getOrCreate]. */
        @JvmStatic
        fun create(name: String): Logger = getOrCreate(name)

        /** The main channel, the root every other logger's tag is built from. */
        @JvmField
        val root: Logger = main

        /** The main channel, under the name AppLog callers use. */
        @JvmField
        val MAIN: Logger = main

        /** The tag log lines are written under; other loggers add ": name" to it. */
        @JvmStatic
        fun baseTag(): String = tag

        /** The shared logger for [name]; a logger made by this call starts [enabled] or not. */
        @JvmStatic
        fun create(name: String, enabled: Boolean): Logger =
            loggers.getOrPut(name) { Logger(name, enabled) }

        /** The tag all app log lines are written under, by the name AppLog callers use. */
        @JvmStatic
        val TAG: String
            get() = tag

        /** The tag log lines are written under, by the name some callers use. */
        @JvmStatic
        val appTag: String
            get() = tag

        /** The channel for messages that belong to no particular logger. */
        @JvmField
        val defaultLogger: Logger = main

        /** The main channel, by the name AppLog callers compare against. */
        @JvmField
        val DEFAULT: Logger = main

        /** The channel for the app's own start-up and navigation notes (off unless switched on). */
        @JvmStatic
        fun getInternal(): Logger = getOrCreate("internal")

        /** The tag log lines are written under; other loggers add ": name" to it. */
        @JvmStatic
        fun getTag(): String = tag

        /** Names of every logger made so far, sorted (the debug log-flags screen lists them). */
        @JvmStatic
        val loggerNames: List<String>
            get() = loggers.keys.sorted()
    }
}
