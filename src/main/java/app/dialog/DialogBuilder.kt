package app.dialog

/**
 * The app's alert dialog builder: Material's, so dialogs follow the app theme.
 */
typealias DialogBuilder = com.google.android.material.dialog.MaterialAlertDialogBuilder
