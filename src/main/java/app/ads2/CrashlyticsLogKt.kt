/*
 * Records a non-fatal exception in Firebase Crashlytics, first storing any extra text under the
 * extraInfo custom key.
 */
package app.ads2

import com.google.firebase.crashlytics.FirebaseCrashlytics

fun logNonFatal(throwable: Throwable, extra: String? = null) {
    val crashlytics = FirebaseCrashlytics.getInstance()
    extra?.let {
        crashlytics.setCustomKey("extraInfo", it)
    }
    crashlytics.recordException(throwable)
}
