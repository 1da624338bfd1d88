/*
 * Hashes a device identifier into a fixed-length hex string.
 */
package app.device

import java.security.MessageDigest
import java.util.Locale

/**
 * Turns raw device identifiers into the ids sent to the server.
 */
object DeviceIds {
    /**
     * The device id as the server knows it: the SHA-1 digest of [deviceId] in lowercase hex (40
     * characters), so the raw platform id never leaves the device.
     */
    fun toUdid(deviceId: String): String {
        // The id is encoded as UTF-8 before hashing, so the same string always gives the same 20
        // digest bytes.
        val bytes = MessageDigest.getInstance("SHA-1").digest(deviceId.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            // %02x pads each byte to two digits and prints negative bytes as unsigned, so -1 gives
            // "ff". Locale.US keeps the digits ASCII.
            sb.append(String.format(Locale.US, "%02x", byte))
        }
        return sb.toString()
    }
}
