/*
 * A tracker user from the user search whose toString returns its JSON, so a stored string can be
 * read back into a User.
 */
package flipboard.jira.model

import com.google.gson.Gson

/**
 * A tracker user as the user search returns it. [avatarUrls] maps a size ("48x48", "24x24"...)
 * to the avatar's address.
 */
data class User(
    val accountId: String,
    val displayName: String,
    val avatarUrls: Map<String, String> = emptyMap()
) {
    /** The user as JSON, so it can be stored and read back with fromJson. */
    override fun toString(): String = gson.toJson(this)

    /**
     * A single shared Gson serves every toString, so no call builds its own.
     */
    private companion object {
        val gson = Gson()
    }
}
