/*
 * The graph is built through the component manager's supplier. In onCreate, the instance is set
 * first, then the graph injects a FlipboardApplication, then super.onCreate runs.
 */
package core

import android.app.Application
import app.config2.AppComponent
import app.config2.ApplicationInjector
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.internal.GeneratedComponentManagerHolder
import flipboard.app.FlipboardApplication

/**
 * Base of the application class. It keeps the running application reachable, holds the app's
 * dependency graph (app.config2.AppComponent) that activities, fragments and view models are
 * served from, and, before the subclass's onCreate body runs, has the graph fill the
 * application's injected members.
 */
abstract class BaseApplication : Application(), GeneratedComponentManagerHolder {

    /**
     * The supplier builds AppComponent with the application as its context module. The component
     * manager calls it when the graph is first needed.
     */
    private val componentManager = ApplicationComponentManager {
        AppComponent.builder().appModule(ApplicationContextModule(this)).build()
    }

    /**
     * Guards against injecting the same instance twice.
     */
    private var injected = false

    override fun componentManager(): ApplicationComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onCreate() {
        // Assigned before injection, so code run while members are filled can already read
        // instance.
        instance = this
        // Injects once only, even if onCreate were called again on the same instance.
        if (!injected) {
            injected = true
            // Only a FlipboardApplication is injected; any other subclass gets no members filled.
            if (this is FlipboardApplication) {
                (generatedComponent() as ApplicationInjector).inject(this)
            }
        }
        // Called after injection, so a subclass body that follows its super.onCreate call sees
        // filled members.
        super.onCreate()
    }

    companion object {
        /** The running application; set at the start of onCreate. */
        @JvmStatic
        lateinit var instance: BaseApplication
            /**
             * Only onCreate assigns it; reading it before then throws, as for any lateinit
             * property.
             */
            private set
    }
}
