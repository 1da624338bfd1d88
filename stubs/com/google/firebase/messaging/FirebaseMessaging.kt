// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the push service can't run here, so no token is available until one is handed in.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {

    /** The token the push service issued this device; none until [issueToken] hands one in. */
    @Volatile
    private var issuedToken: String? = null

    /** The device's push token: a task with the issued token, or failing with "not available". */
    val token: Task<String>
        get() = issuedToken?.let { Tasks.forResult(it) }
            ?: Tasks.forException(IllegalStateException("Firebase Cloud Messaging is not available"))

    /** Stands for the push service issuing [token] to this device: later [token] requests answer it. */
    fun issueToken(token: String) {
        issuedToken = token
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
