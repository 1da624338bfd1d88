/*
 * Persists the last Branch deep link in private shared preferences, rebuilds an in-app section URL
 * from it, and passes each new link to the listeners. applyProperties is the entry point: it
 * writes the properties first, so a listener that reads getStoredRemoteId or getAppLink already
 * sees the new link. The listener list is fixed at construction.
 */
package com.flipboard.branch

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.flipboard.data.models.BranchProperties

/**
 * Keeps the properties of the last Branch deep link the app was opened with, turns them into the
 * app's own link to the linked section, and tells the [listeners] of each deep link.
 */
open class BranchHelper(
    context: Context,
    private val listeners: List<BranchDeepLinkListener> = emptyList(),
) {
    /**
     * One named preferences file for all instances, so any BranchHelper reads what another one
     * stored.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Remembers [properties] as the last deep link (kept across restarts). */
    fun store(properties: BranchProperties) {
        // Overwrites all four keys together, so they describe the same link. apply() updates the
        // in-memory values at once and writes to disk in the background. Only the remote id is
        // read back in this class.
        prefs.edit()
            .putString(KEY_REMOTE_ID, properties.remoteId)
            .putString(KEY_REFERRING_LINK, properties.referringLink)
            .putString(KEY_SECTION_TITLE, properties.sectionTitle)
            .putString(KEY_FROM_USER, properties.userFromSectionId)
            .apply()
    }

    /** The remote id of the section the last deep link pointed at; null before any link. */
    fun getStoredRemoteId(): String? = prefs.getString(KEY_REMOTE_ID, null)

    /**
     * The app's link to the section of the last deep link ("flipboard://showSection/<remote id>"),
     * or null when no deep link was stored.
     */
    fun getAppLink(): String? {
        val remoteId = getStoredRemoteId() ?: return null
        // Uri.encode percent-escapes the id, so "user/123" becomes "user%2F123" and stays one path
        // segment.
        return "flipboard://showSection/" + Uri.encode(remoteId)
    }

    /** Stores [properties] and tells every listener of the deep link. */
    fun applyProperties(properties: BranchProperties) {
        store(properties)
        for (listener in listeners) {
            listener.onDeepLink(properties)
        }
    }

    companion object {
        /**
         * Changing this file name or any key leaves data already stored under the old names
         * unread.
         */
        private const val PREFS_NAME = "branch_deep_link"
        private const val KEY_REMOTE_ID = "remote_id"
        private const val KEY_REFERRING_LINK = "referring_link"
        private const val KEY_SECTION_TITLE = "section_title"
        private const val KEY_FROM_USER = "from_user"
    }
}
