/*
 * Names the four buttons CoreActionsBar reports to its click callback.
 */
package flipboard.gui.section

/**
 * The core actions offered on an item: like it, comment on it, flip it into a magazine, share it.
 */
enum class CoreActionType {
    LIKE,
    COMMENT,
    FLIP,
    SHARE
}
