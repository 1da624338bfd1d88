/*
 * Hashes the string with SHA-1 and writes each of the 20 digest bytes as two hex digits.
 */
package util

import java.security.MessageDigest

/** The SHA-1 digest of [value]'s UTF-8 bytes, as 40 lowercase hex digits (safe as a file name). */
fun SHA1str(value: String): String {
    val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8))
    val hex = StringBuilder(digest.size * 2)
    for (b in digest) {
        // The mask strips sign extension: byte -1 becomes int -1, shr 4 is still -1, and masking
        // with 0xf gives 15, written 'f'.
        hex.append(Character.forDigit((b.toInt() shr 4) and 0xf, 16))
        hex.append(Character.forDigit(b.toInt() and 0xf, 16))
    }
    return hex.toString()
}
