/*
 * Copies a string to the system clipboard as plain text, either as a Context extension or through
 * a plain function for Java callers.
 */
package ui.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtil {
  fun Context.copyToClipboard(toCopy: String) {
    val clipboard = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument is the clip's label, not the copied text.
    val clip = ClipData.newPlainText("From Newsreader", toCopy)
    clipboard.setPrimaryClip(clip)
  }

  /** Copies [text] to the clipboard, as [copyToClipboard] on [context]. */
  @JvmName("copyTextToClipboard")
  fun copyToClipboard(context: Context, text: String) {
    context.copyToClipboard(text)
  }
}
