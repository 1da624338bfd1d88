/*
 * Five fixed reasons. Each constant's name is its value, so renaming a constant changes that
 * value.
 */
package flipboard.gui.board

/**
 * The reasons a user can give when reporting an ad; the name is sent to the server.
 */
enum class ReportAdType {
    deceptive,
    broken,
    irrelevant,
    inappropriate,
    fake
}
