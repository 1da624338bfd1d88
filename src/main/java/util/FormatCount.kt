/*
 * Shortens counts to a few characters with K, M or B suffixes.
 */
package util

import java.util.Locale

/**
 * A count in short form for buttons and badges: up to 999 as is, then with one decimal and a
 * suffix, e.g. 1200 -> "1.2K", 15000 -> "15K", 2500000 -> "2.5M", 3000000000 -> "3B".
 */
fun formatCount(count: Int): String {
    // Widened to Long so value * 10 below can't overflow, e.g. for Int.MAX_VALUE.
    val value = count.toLong()
    val abs = Math.abs(value)
    val (divisor, suffix) = when {
        abs >= 1_000_000_000L -> 1_000_000_000L to "B"
        abs >= 1_000_000L -> 1_000_000L to "M"
        abs >= 1_000L -> 1_000L to "K"
        else -> return value.toString()
    }
    // One decimal, truncated (1999 shows as 1.9K, never rounded up to 2.0K); ".0" is dropped.
    val tenths = value * 10 / divisor
    val whole = tenths / 10
    // abs keeps the sign on the whole part only: -1500 gives "-1.5K".
    val decimal = Math.abs(tenths % 10)
    // Whole parts of 100 and up drop the decimal: 150500 gives tenths 1505, shown as "150K".
    return if (decimal == 0L || Math.abs(whole) >= 100) {
        String.format(Locale.US, "%d%s", whole, suffix)
    } else {
        String.format(Locale.US, "%d.%d%s", whole, decimal, suffix)
    }
}
