/*
 * Keeps a rolling window of recent breadcrumb strings and renders them one per line for crash
 * reports.
 */
package flipboard.service

/**
 * What the app did lately in this process, sent along with crash reports: the last
 * [MAX_BREADCRUMBS] breadcrumbs, oldest first.
 */
class CrashInfo {
    val breadcrumbs: MutableList<String> = object : ArrayList<String>() {
        override fun add(element: String): Boolean {
            // Locks the list itself, the same monitor toString takes.
            synchronized(this) {
                // Adding the 51st breadcrumb first drops the oldest, so add never lets the list
                // grow past 50.
                if (size >= MAX_BREADCRUMBS) removeAt(0)
                return super.add(element)
            }
        }
    }

    override fun toString(): String = synchronized(breadcrumbs) {
        if (breadcrumbs.isEmpty()) "no breadcrumbs" else breadcrumbs.joinToString("\n")
    }

    companion object {
        const val MAX_BREADCRUMBS = 50
    }
}
