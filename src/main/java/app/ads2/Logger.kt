/*
 * Sends named log channels to Android's log, splitting each message into chunks of at most 2048
 * characters. The companion keeps a registry of loggers by name and persists which ones are
 * switched on in a SharedPreferences file. load(context) must run before any logger's enabled flag
 * changes and before the registry is first used, because both read the lateinit logPrefs. The
 * companion also installs an uncaught-exception handler that reports the crash and then hands it
 * on to the handler that was installed before it.
 */
package app.ads2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.collection.ArrayMap
import crash.CrashReporter
import util.StringFormatter
import extensions.subscribeOnIo
import java.io.IOException
import java.io.InputStreamReader
import kotlin.math.min
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class Logger(val name: String, isEnabledDefault: Boolean) {
    var enabled: Boolean = isEnabledDefault
        set(newEnabled) {
            // Acts only on a real change. It stores true under the logger's name or removes that
            // key, so the preferences hold only the names of loggers that are switched on.
            if (field != newEnabled) {
                field = newEnabled
                val edit = logPrefs.edit()
                if (field) {
                    edit.putBoolean(name, true)
                } else {
                    edit.remove(name)
                }
                edit.apply()
                // Goes straight to logChunked rather than log, so the on/off notice is written
                // even when the logger has just been switched off.
                logChunked(LogLevel.DEBUG,
                        StringFormatter.format("%s: logging %s", name, if (field) "on" else "off"))
            }
        }

    /**
     * Synchronized on the logger, so concurrent calls on one logger write their chunks one message
     * at a time.
     */
    @Synchronized
    private fun log(level: LogLevel, format: String, vararg args: Any?) {
        if (enabled) {
            val s = StringFormatter.format(format, *args)
            // Only the logger named "main" logs without a prefix; any other logger yields "name:
            // message", for example "net: timeout".
            logChunked(level, if (name == "main") s else StringFormatter.format("%s: %s", name, s))
        }
    }

    fun debug(format: String, vararg args: Any?) {
        log(LogLevel.DEBUG, format, *args)
    }

    /** Whether this logger writes its messages. */
    val isEnabled: Boolean
        get() = enabled

    /** Logs [message] as is, at debug level. */
    fun d(message: String) {
        debug("%s", message)
    }

    fun debugException(t: Throwable) {
        debug("%-E", t)
    }

    fun info(format: String, vararg args: Any?) {
        log(LogLevel.INFO, format, *args)
    }

    fun warn(format: String, vararg args: Any?) {
        log(LogLevel.WARN, format, *args)
    }

    fun warnException(t: Throwable) {
        warn("%-e", t)
    }

    fun error(format: String, vararg args: Any?) {
        log(LogLevel.ERROR, format, *args)
    }

    fun errorException(t: Throwable) {
        error("%-E", t)
    }

    enum class LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    companion object LogManager {
        /**
         * Set by load(); reading it before then throws, and the setter of enabled and the registry
         * both read it.
         */
        lateinit var logPrefs: SharedPreferences
        @JvmField
        val MAIN = Logger("main", true)

        /** The channel for messages that belong to no particular logger. */
        val defaultLogger: Logger
            get() = MAIN

        /** The main channel ([MAIN]), by the name some callers use. */
        val main: Logger
            get() = MAIN
        /**
         * Created switched off; UrlCache checks its enabled flag before writing its failure
         * messages.
         */
        private val INTERNAL = Logger("internal", false)

        /**
         * Captured before the companion's init replaces the default handler, so crashes still
         * reach the earlier handler at the end of the chain.
         */
        private val defaultHandler: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        val internal: Logger
            get() = INTERNAL

        // Loggers that were enabled before, restored from the preferences
        private val loggers = lazy {
            // Every key in the preferences names a logger that was switched on, so each one is
            // restored as enabled.
            val map = ArrayMap<String, Logger>()
            for (key in logPrefs.all.keys) {
                val logger = Logger(key, true)
                map[logger.name] = logger
            }
            map
        }
        private const val logTag = "flip"

        private val logs get() = loggers.value
        val tag: String get() = logTag

        @JvmStatic
        fun write(level: LogLevel, format: String, vararg args: Any?) {
            // Splits the message the same way as logChunked, but under a separate fixed tag rather
            // than the shared tag.
            val s = StringFormatter.format(format, *args)
            var start = 0
            val length = s.length
            while (start < length) {
                // For example, a 5000-character string gives chunks 0–2048, 2048–4096 and
                // 4096–5000. An empty string produces no log call at all.
                val end = start + min(length - start, 2048)
                val chunk = s.substring(start, end)
                when (level) {
                    LogLevel.DEBUG -> Log.d("flipapi", chunk)
                    LogLevel.INFO -> Log.i("flipapi", chunk)
                    LogLevel.WARN -> Log.w("flipapi", chunk)
                    LogLevel.ERROR -> Log.e("flipapi", chunk)
                }
                start = end
            }
        }

        init {
            // Report the crash, then pass it on to the previous handler
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                try {
                    // Each step sits in its own try, so a failure while reporting or resetting the
                    // tracker cannot stop the crash from reaching the earlier handler.
                    CrashReporter.handleUncaughtException(thread, ex)
                } catch (ignored: Throwable) { }
                try {
                    HappyUserTracker.resetSinceLastCrash()
                } catch (ignored: Throwable) { }
                defaultHandler.uncaughtException(thread, ex)
            }
        }

        fun readLogcat(): String? {
            try {
                // Dumps the last 500 log lines of this process only, in threadtime format, and
                // returns null on an IOException.
                val process = Runtime.getRuntime().exec("logcat -d -v threadtime -t 500 --pid=" + android.os.Process.myPid())
                return InputStreamReader(process.inputStream, Charsets.UTF_8).readText()
            } catch (ignored: IOException) { }
            return null
        }

        @JvmStatic
        @Synchronized
        operator fun get(name: String): Logger {
            return getOrCreate(name)
        }

        @Synchronized
        fun getOrCreate(name: String, enabled: Boolean = false): Logger =
                logs[name] ?: Logger(name, enabled).also { logs[name] = it }

        /** The logger named [name], made (switched off) on first use. */
        @JvmStatic
        fun create(name: String): Logger = getOrCreate(name)

        @Synchronized
        fun getLoggerNames(): Collection<String> = logs.keys.sorted()

        @JvmStatic
        @Synchronized
        fun load(context: Context) {
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
        }

        fun observeLogCount(): Disposable = Observable.empty<Any>()
                .subscribeOnIo()
                .doOnComplete { logs.size }
                .subscribe()

        /**
         * Prefixes the last [tailLength] characters of [text] with stars,
         * or returns "n/a" for null.
         */
        @JvmStatic
        fun maskAllButLast(tailLength: Int, text: String?): String {
            return if (text == null) {
                "n/a"
            } else {
                // For example, with tailLength 4, "123456789" becomes "****6789", while "12" and
                // "1234" become "*12" and "*1234".
                val tail = if (text.length > tailLength) text.substring(text.length - tailLength, text.length) else text
                if (text.length <= tailLength) "*$tail" else "****$tail"
            }
        }

        /**
         * Shared by every logger instance under the companion's tag; each chunk goes to the Log
         * method that matches the level.
         */
        fun logChunked(level: LogLevel, message: String) {
            var start = 0
            val length = message.length
            while (start < length) {
                val end = start + min(length - start, 2048)
                val chunk = message.substring(start, end)
                when (level) {
                    LogLevel.DEBUG -> Log.d(tag, chunk)
                    LogLevel.INFO -> Log.i(tag, chunk)
                    LogLevel.WARN -> Log.w(tag, chunk)
                    LogLevel.ERROR -> Log.e(tag, chunk)
                }
                start = end
            }
        }
    }
}
