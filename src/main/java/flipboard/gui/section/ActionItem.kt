/*
 * A list entry holding an optional title and action name, plus a callback that does nothing by
 * default.
 */
package flipboard.gui.section

class ActionItem(val title: String?, val actionName: String? = null, val doAction: () -> Unit = {}) : ListItem(0)
