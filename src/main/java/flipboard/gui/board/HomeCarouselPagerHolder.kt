/*
 * Holds a named AppLog used for logging about the home carousel pager.
 */
package flipboard.gui.board

import app.ads2.AppLog

val pager: AppLog = AppLog.getOrCreate("home carousel pager")
