package flipboard.gui.section

import app.ads2.AppLog

/**
 * The log used by the section view fragment.
 */
val key = AppLog.getOrCreate("section_view_fragment")
