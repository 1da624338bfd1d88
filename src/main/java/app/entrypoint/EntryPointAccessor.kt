package app.entrypoint

import android.content.Context
import components.ComponentContexts
import lookup.EntryPointLookup

object EntryPointAccessor {
    /**
     * Resolve an entry point for the class given the context.
     *
     * @param context An instance of
     * [Context].
     * @param entryPoint An instance of Class<T>.
     * @return An implementation of T.
     */
    @JvmStatic
    fun <T> resolveEntryPoint(context: Context, entryPoint: Class<T>): T {
        // Resolves against the application context, so an activity or service context yields the
        // same application-level result.
        return EntryPointLookup.get(ComponentContexts.fromContext(context.applicationContext), entryPoint)
    }
}
