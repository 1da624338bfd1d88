package app.entrypoint

import android.content.Context
import dagger.hilt.EntryPoints
import dagger.hilt.android.internal.Contexts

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
        return EntryPoints.get(Contexts.getApplication(context.applicationContext), entryPoint)
    }
}
