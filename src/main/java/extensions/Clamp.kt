package extensions

/** This value limited to the range [min]..[max]. */
fun Float.clamp(min: Float, max: Float): Float = if (this < min) min else if (this > max) max else this

/** [value] limited to the range [min]..[max]. */
@JvmName("clampValue")
fun clamp(value: Float, min: Float, max: Float): Float = value.clamp(min, max)
