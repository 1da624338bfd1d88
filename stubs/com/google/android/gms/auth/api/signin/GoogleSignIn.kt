// Stand-in for Play services' GoogleSignIn (Google sign-in is a sign-in service, not available here).
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Entry point of Google sign-in. No account can sign in here: every sign-in result is a failure. */
object GoogleSignIn {
    internal var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(activity, options)

    /**
     * Returns only this object's field, unlike Play services, which reads the account it stored on
     * the device.
     */
    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastAccount

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
        Tasks.forException(ApiException(Status(GoogleSignInStatusCodes.SIGN_IN_FAILED, "Google sign-in is not available")))
}
