// Stand-in for Play services' GoogleApiAvailability (play-services-base; Google sign-in is a sign-in service, not available here).
package com.google.android.gms.common

import android.content.Context

/** Tells whether Play services can be used; they are not present here, so the answer is SERVICE_MISSING. */
class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SERVICE_MISSING

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
