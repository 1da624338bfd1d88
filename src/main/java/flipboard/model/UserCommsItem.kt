/*
 * Holds one communication and maps its constructor inputs to the properties presenters read:
 * positiveAction becomes acceptButtonTitle, negativeAction becomes closeButtonTitle, action
 * becomes acceptButtonAction, and delay becomes duration. isValid requires a non-empty id, a type
 * and a display style. A missing display style alone makes an otherwise complete item invalid.
 */
package flipboard.model

import flipboard.gui.TooltipView

/**
 * An in-app communication (education sheet, dialog, tooltip or snackbar), either from the local
 * catalog or fetched from the server by id. The constructor takes the catalog's names; the
 * properties carry the names the presenter and the server use.
 */
class UserCommsItem(
    val id: String,
    val type: UserCommsType,
    val title: String?,
    val description: String?,
    displayType: UserCommsDisplayType?,
    positiveAction: String?,
    negativeAction: String?,
    action: UserCommsAction?,
    val pages: List<UserCommsPage>?,
    delay: Int = DEFAULT_DURATION,
    positioning: TooltipView.Orientation = TooltipView.Orientation.VERTICAL
) {
    val displayStyleType: UserCommsDisplayType? = displayType
    val acceptButtonTitle: String? = positiveAction
    val closeButtonTitle: String? = negativeAction
    val acceptButtonAction: UserCommsAction? = action

    /** How long a snackbar stays, in milliseconds. */
    val duration: Int = delay
    val orientation: TooltipView.Orientation = positioning

    /**
     * Whether the item can be shown: one read from the server may lack the fields the app needs
     * (an id and a type), or have no way to be shown.
     */
    @Suppress("SENSELESS_COMPARISON")
    fun isValid(): Boolean = id != null && id.isNotEmpty() && type != null && displayStyleType != null

    override fun toString() = "UserCommsItem(id=$id, type=$type, displayStyleType=$displayStyleType)"

    companion object {
        /**
         * 3000 ms, used as duration when no delay is passed.
         */
        const val DEFAULT_DURATION = 3000
    }
}
