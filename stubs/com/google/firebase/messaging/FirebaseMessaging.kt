// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the push service can't run here, so no token is available.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {

    /** The device's push token: a task failing with "not available". */
    val token: Task<String>
        get() = Tasks.forException(IllegalStateException("Firebase Cloud Messaging is not available"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
