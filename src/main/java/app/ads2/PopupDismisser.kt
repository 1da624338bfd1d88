/*
 * Stateless function object that dismisses any popup window passed in.
 */
package app.ads2

import android.widget.PopupWindow

internal object PopupDismisser : Function1<PopupWindow, Unit> {
    override operator fun invoke(popupWindow: PopupWindow) {
        popupWindow.dismiss()
    }
}
