// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging): one push message, made from the extras it arrives with.
package com.google.firebase.messaging

import android.os.Bundle

/**
 * Reserved google. and gcm. extras stay in, unlike FCM's data.
 */
class RemoteMessage(private val bundle: Bundle) {

    /** The message's data payload: each string extra by its key. */
    val data: Map<String, String>
        get() = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
