/*
 * Supplies device and user identifiers from shared preferences. udid and tuuid are generated and
 * saved when missing. uid comes from a stored value, cached in memory, and falls back to
 * UserId.empty(). clearUser removes the cached and stored uid and the tuuid, but leaves udid in
 * place.
 */
package app.user.id

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import app.device.DeviceIds
import java.util.UUID

class UserRepository(private val appContext: Context, private val userIdsSharedPrefs: SharedPreferences) : UserIdentity {
    private var cachedUserId: UserId? = null

    override val udid: String
        get() {
            return userIdsSharedPrefs.getString("udid", null) ?: fallbackDeviceId(appContext).also {
                val editor = userIdsSharedPrefs.edit()
                editor.putString("udid", it)
                editor.apply()
            }
        }

    @get:Synchronized
    override val tuuid: String
        get() {
            // A new random UUID is saved once, and later reads return the stored value until
            // clearUser removes it.
            return userIdsSharedPrefs.getString("tuuid", null) ?: UUID.randomUUID().toString().also {
                val editor = userIdsSharedPrefs.edit()
                editor.putString("tuuid", it)
                editor.apply()
            }
        }

    override val uid: String
        get() = getUserId().id

    fun clearUser() {
        synchronized(this) {
            cachedUserId = null
            val editor = userIdsSharedPrefs.edit()
            editor.remove("uid")
            editor.remove("tuuid")
            editor.apply()
        }
    }

    fun getUserId(): UserId {
        return synchronized(this) {
            // Once the value is cached, even the empty id, the stored uid is not read again until
            // clearUser resets the cache.
            cachedUserId ?: (userIdsSharedPrefs.getString("uid", null)?.let { u -> UserId(u) }
                ?: UserId.Companion.empty()).also { cachedUserId = it }
        }
    }

    private fun fallbackDeviceId(appContext: Context): String {
        // Uses the platform android_id when present, otherwise a random UUID, and passes either
        // one through DeviceIds.toUdid.
        return DeviceIds.toUdid(
            Settings.Secure.getString(
                appContext.contentResolver,
                "android_id"
            ) ?: UUID.randomUUID()
                .toString()
        )
    }

    companion object
}
