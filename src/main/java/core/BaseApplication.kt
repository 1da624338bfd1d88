package core

import android.app.Application

/**
 * Base of the application class. It keeps the running application reachable and, before the
 * subclass's onCreate body runs, hands the application to the dependency graph so that injected
 * members (set through [injector] once the graph is built) are filled in first.
 */
abstract class BaseApplication : Application() {

    private var injected = false

    override fun onCreate() {
        instance = this
        // Injects once only, even if onCreate were called again on the same instance.
        if (!injected) {
            injected = true
            injector?.invoke(this)
        }
        super.onCreate()
    }

    companion object {
        /** The running application; set at the start of onCreate. */
        @JvmStatic
        lateinit var instance: BaseApplication
            private set

        /** Fills the application's injected members; installed by the dependency graph. */
        @JvmStatic
        var injector: ((BaseApplication) -> Unit)? = null
    }
}
