// Stand-in for Play services' GoogleSignInClient (Google sign-in is a sign-in service, not available here).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Client for one set of sign-in options. The sign-in intent carries no activity, so starting it
 * fails in the caller's usual way; signing out clears the cached account at once.
 */
class GoogleSignInClient internal constructor(private val context: Context, val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(ACTION_SIGN_IN).setPackage(context.packageName)

    fun signOut(): Task<Void> {
        GoogleSignIn.lastAccount = null
        // This task is already complete, unlike Play services, where it completes once the service
        // has signed out.
        return Tasks.forResult(null)
    }

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    }
}
