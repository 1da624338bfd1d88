/*
 * Reads an int extra without letting an unreadable extras bundle crash the caller.
 */
package extensions

import android.content.Intent

/**
 * The int extra [name], or [defaultValue] when it is missing or the extras can't be read (a
 * malformed parcel from another app throws while unparcelling).
 */
fun Intent.getIntExtraSafely(name: String, defaultValue: Int): Int =
    try {
        // getIntExtra already gives defaultValue for a missing key; the catch only covers read
        // failures.
        getIntExtra(name, defaultValue)
    } catch (e: RuntimeException) {
        defaultValue
    }
