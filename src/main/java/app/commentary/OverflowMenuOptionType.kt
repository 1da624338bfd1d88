/*
 * Each value gets a label in the sheet's optionLabel; only REMOVE, BLOCK and REPORT are confirmed.
 */
package app.commentary

/**
 * The actions offered in a comment's overflow menu.
 */
enum class OverflowMenuOptionType {
    REMOVE,
    COPY,
    BLOCK,
    MUTE,
    REPORT
}
