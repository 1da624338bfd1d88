/*
 * The two soft-keyboard states reported by keyboardAsState.
 */
package ui.util

enum class KeyboardState {
  Opened,
  Closed
}
