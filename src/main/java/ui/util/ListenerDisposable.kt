/*
 * Removes a global layout listener from a view's tree observer when the Compose effect that added
 * it is disposed.
 */
package ui.util

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

class ListenerDisposable(
  private val view: View,
  private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
  override fun dispose() {
    view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
  }
}
