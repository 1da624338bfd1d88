package flipboard.gui

/**
 * Some screens name the toast helper FlipboardToast; it is [ToastHelper].
 */
typealias FlipboardToast = ToastHelper
