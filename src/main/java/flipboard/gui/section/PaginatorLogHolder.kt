/*
 * Holds the shared logger named paginator, exposed as a static field.
 */
package flipboard.gui.section

import util.Logger

internal object PaginatorLogHolder {
    @JvmField val PAGINATOR_LOG = Logger.getOrCreate("paginator")
}
