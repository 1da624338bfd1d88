/*
 * A mutable selection flag, plus whether the entry reacts to clicks.
 */
package app.feed.actionbar

/**
 * A list entry that keeps a selected state, e.g. for keyboard or remote focus.
 */
interface Selectable {
    var isSelected: Boolean
    val isClickable: Boolean
}
