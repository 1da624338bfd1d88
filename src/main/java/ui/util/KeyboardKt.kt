/*
 * Reports as Compose state whether the soft keyboard is open, and opens the keyboard for an edit
 * text. keyboardAsState adds a global layout listener that recomputes the state on each layout
 * pass. ListenerDisposable removes that listener when the view changes or the composable leaves.
 */
package ui.util

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
fun keyboardAsState(): State<KeyboardState> {
  val keyboardState = remember { mutableStateOf(KeyboardState.Closed) }

  val view = LocalView.current

  fun setKeyboardState(view: View, keyboardState: MutableState<KeyboardState>) {
    val r = Rect()
    view.getWindowVisibleDisplayFrame(r)
    val screenHeight = view.rootView.height

    // Keyboard height is the root view height minus the visible frame bottom: a 2000 px root with
    // a frame ending at 1200 gives 800, which is above 300, so the state is Opened.
    val keypadHeight = screenHeight - r.bottom

    // The keyboard counts as open once it hides more than 15% of the root view.
    keyboardState.value =
      if (keypadHeight > screenHeight * 0.15) KeyboardState.Opened else KeyboardState.Closed
  }

  DisposableEffect(view) {
    val viewTreeObserver = view.viewTreeObserver
    val listener = ViewTreeObserver.OnGlobalLayoutListener { setKeyboardState(view, keyboardState) }
    viewTreeObserver.addOnGlobalLayoutListener(listener)
    ListenerDisposable(view, listener)
  }

  return keyboardState
}

/**
 * Focus comes first because showSoftInput needs a focused view.
 */
fun AppCompatEditText.showSoftKeyboard() {
  this.requestFocus()
  val imm = this.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
  imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}
