/*
 * Five display styles: a slide-up sheet, a full screen, a hint, a snackbar and a toast.
 */
package flipboard.model

/** The display style inside a [UserCommsType]. */
enum class UserCommsDisplayType {
    SLIDE_UP_SHEET,
    FULL_SCREEN,
    HINT,
    SNACKBAR,
    TOAST
}
