/*
 * Reads the music stream's current volume through AudioManager and divides it by that stream's
 * maximum.
 */
package measurement

import android.content.Context
import android.media.AudioManager

/**
 * The media volume of the device as a share of its maximum, from 0 (muted) to 1.
 */
fun getDeviceVolume(context: Context): Float {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0f
    val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // A maximum of 0 gives 0 instead of a division by zero; for example, volume 6 of 15 gives 0.4.
    return if (max <= 0) 0f else (current.toFloat() / max).coerceIn(0f, 1f)
}
