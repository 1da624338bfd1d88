// Stand-in for Play services' GoogleSignInStatusCodes (Google sign-in is a sign-in service, not available here).
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.CommonStatusCodes

object GoogleSignInStatusCodes {
    const val SIGN_IN_FAILED = 12500
    const val SIGN_IN_CANCELLED = 12501
    const val SIGN_IN_CURRENTLY_IN_PROGRESS = 12502

    @JvmStatic
    fun getStatusCodeString(statusCode: Int): String = when (statusCode) {
        SIGN_IN_FAILED -> "A non-recoverable sign in failure occurred"
        SIGN_IN_CANCELLED -> "Sign in action cancelled"
        SIGN_IN_CURRENTLY_IN_PROGRESS -> "Sign-in in progress"
        else -> CommonStatusCodes.getStatusCodeString(statusCode)
    }
}
