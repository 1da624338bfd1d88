/*
 * A JUnit run listener that sets a fallback default uncaught-exception handler once, at the start
 * of the run.
 */
package host

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * What an Android process has before any app code runs and a plain JVM lacks: a default handler
 * of uncaught exceptions (the platform's own, which reports the crash). The app's loggers chain
 * to it, so the run installs one before the tests, as the platform does before the app starts.
 */
class AndroidRuntimeDefaults : RunListener() {
    override fun testRunStarted(description: Description?) {
        // A handler that is already set stays in place, so one set earlier wins.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // Prints the thread name and the stack trace to standard error, and doesn't stop the
            // JVM.
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                System.err.println("FATAL EXCEPTION: ${thread.name}")
                error.printStackTrace()
            }
        }
    }
}
