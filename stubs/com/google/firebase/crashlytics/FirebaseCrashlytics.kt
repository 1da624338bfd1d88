// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), a crash-reporting service that can't run here (no Firebase project).
package com.google.firebase.crashlytics

import android.util.Log

/**
 * Keeps the custom keys and the recorded non-fatal exceptions of this process, and writes each
 * report to the log with the keys that go with it.
 */
class FirebaseCrashlytics private constructor() {
    private val customKeys = LinkedHashMap<String, String>()
    private val recorded = ArrayList<Throwable>()

    @Synchronized
    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    @Synchronized
    fun setCustomKey(key: String, value: Boolean) = setCustomKey(key, value.toString())

    @Synchronized
    fun setCustomKey(key: String, value: Int) = setCustomKey(key, value.toString())

    @Synchronized
    fun setCustomKey(key: String, value: Long) = setCustomKey(key, value.toString())

    @Synchronized
    fun recordException(throwable: Throwable) {
        recorded.add(throwable)
        Log.w(TAG, "non-fatal recorded, keys=$customKeys", throwable)
    }

    @Synchronized
    fun log(message: String) {
        // Goes to Logcat in this stub, unlike Crashlytics, which keeps such lines to send with the
        // next crash report.
        Log.i(TAG, message)
    }

    @Synchronized
    fun recordedExceptions(): List<Throwable> = recorded.toList()

    companion object {
        private const val TAG = "Crashlytics"
        private val sharedInstance by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = sharedInstance
    }
}
