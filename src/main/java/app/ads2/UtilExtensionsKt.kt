/*
 * Adds a snackbar dismiss that only runs while the snackbar is shown, hex message digests of
 * strings, and upper-cased dialog titles taken from text or a string resource.
 */
package app.ads2

import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import java.security.MessageDigest
import java.util.Locale

fun Snackbar.dismissIfShown() {
    if (isShown) dismiss()
}

fun String.md5() = digest(this, "MD5")
fun String.sha1() = digest(this, "SHA-1")
fun String.sha256() = digest(this, "SHA-256")

// Lowercase hex string of the digest of the UTF-8 bytes of [input]
private fun digest(input: String, algorithm: String): String {
    val bytes = (MessageDigest.getInstance(algorithm)).digest(input.toByteArray())
    val sb = StringBuilder()
    for (byte in bytes) {
        // %02x prints a Byte as unsigned, so -1 gives ff and 10 gives 0a; each byte adds two
        // characters, giving 32 for MD5, 40 for SHA-1 and 64 for SHA-256.
        sb.append(String.format(Locale.getDefault(), "%02x", byte))
    }
    return sb.toString()
}

fun DialogBuilder.setTitleFromResource(@StringRes titleId: Int): DialogBuilder {
    return setUppercaseTitle(context.getString(titleId))
}

fun DialogBuilder.setUppercaseTitle(title: String): DialogBuilder {
    return setTitle(title.uppercase(Locale.getDefault()))
}
