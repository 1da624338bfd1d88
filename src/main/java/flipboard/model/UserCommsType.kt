/*
 * Four presentation kinds; UserCommsDisplayType sets the style within each.
 */
package flipboard.model

/** How a user communication is presented: an education sheet, a dialog, a tooltip or a snackbar-like response. */
enum class UserCommsType {
    EDU,
    DIALOG,
    TOOLTIP,
    DIRECT_RESPONSE
}
