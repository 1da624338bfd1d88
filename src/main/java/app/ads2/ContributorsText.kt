/*
 * Picks the byline wording by how many names there are.
 */
package app.ads2

import android.content.Context
import app.R

/**
 * The byline of a magazine from its contributors' names: "A", "A and B", or "A, B and 3 more";
 * null when there are no names.
 */
fun contributorsText(names: List<String>, context: Context): String? {
    return when (names.size) {
        0 -> null
        1 -> names[0]
        // Five names give the many-name string the first two names and the count 3.
        2 -> context.getString(R.string.contributors_two, names[0], names[1])
        else -> context.getString(R.string.contributors_many, names[0], names[1], names.size - 2)
    }
}
