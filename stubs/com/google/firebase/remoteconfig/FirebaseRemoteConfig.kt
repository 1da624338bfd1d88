// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), not served here and with no Firebase project to fetch from.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Keeps the two value sets Remote Config has: the fetched one and the active one that getters
 * read. There is no backend, so [fetch] fails and the active set stays as it was (empty unless
 * defaults were set), which makes every getter return its "no value" answer and callers fall back
 * to their own defaults.
 */
class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, String>()
    private val fetched = HashMap<String, String>()
    private val active = HashMap<String, String>()

    /** Values used for keys the active set doesn't have. */
    @Synchronized
    fun setDefaultsAsync(values: Map<String, Any>): Task<Void?> {
        defaults.clear()
        values.forEach { (k, v) -> defaults[k] = v.toString() }
        return Tasks.forResult(null)
    }

    /** Asks the backend for new values; there is none here, so the task fails. */
    fun fetch(): Task<Void?> =
        Tasks.forException(FirebaseRemoteConfigException("Remote Config backend is not available"))

    /**
     * Makes the last fetched values the active ones. The task's result tells whether anything
     * changed.
     */
    @Synchronized
    fun activate(): Task<Boolean> {
        // Since fetch never fills fetched, this is always false in this stub, unlike Remote
        // Config, whose activate answers true after a successful fetch of new values.
        val changed = fetched != active && fetched.isNotEmpty()
        if (changed) {
            active.clear()
            active.putAll(fetched)
        }
        return Tasks.forResult(changed)
    }

    @Synchronized
    private fun value(key: String): String? = active[key] ?: defaults[key]

    /** The value for [key], "" when there is none. */
    fun getString(key: String): String = value(key) ?: DEFAULT_VALUE_FOR_STRING

    /** True for "1", "true", "t", "yes", "y", "on" (any case); false otherwise or when absent. */
    fun getBoolean(key: String): Boolean {
        val v = value(key) ?: return DEFAULT_VALUE_FOR_BOOLEAN
        return v.trim().lowercase() in TRUE_VALUES
    }

    /** The value as a long, 0 when absent or not a number. */
    fun getLong(key: String): Long = value(key)?.trim()?.toLongOrNull() ?: DEFAULT_VALUE_FOR_LONG

    /** Every key of the active values and defaults that starts with [prefix] (all keys for ""). */
    @Synchronized
    fun getKeysByPrefix(prefix: String): Set<String> =
        (active.keys + defaults.keys).filterTo(LinkedHashSet()) { it.startsWith(prefix) }

    /** The value as a double, 0.0 when absent or not a number. */
    fun getDouble(key: String): Double = value(key)?.trim()?.toDoubleOrNull() ?: DEFAULT_VALUE_FOR_DOUBLE

    companion object {
        const val DEFAULT_VALUE_FOR_STRING = ""
        const val DEFAULT_VALUE_FOR_BOOLEAN = false
        const val DEFAULT_VALUE_FOR_LONG = 0L
        const val DEFAULT_VALUE_FOR_DOUBLE = 0.0
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")

        private val sharedInstance by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = sharedInstance
    }
}
