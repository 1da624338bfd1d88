package extensions

/**
 * Where this value lies between [start] and [end], as a fraction: 0 at [start], 1 at [end]
 * (0.5 halfway). Values outside the range give fractions below 0 or above 1.
 */
fun Float.progressBetween(start: Float, end: Float): Float =
    if (end == start) 0f else (this - start) / (end - start)
