// Stand-in for the Facebook SDK's AccessToken (Facebook sign-in is a sign-in service, not available here).
package com.facebook

import java.util.Date

/** A Facebook access token; [getCurrentAccessToken] is null as no one can sign in here. */
class AccessToken(val token: String, val expires: Date) {
    val isExpired: Boolean
        get() = Date().after(expires)

    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current?.takeUnless { it.isExpired }

        @JvmStatic
        fun setCurrentAccessToken(token: AccessToken?) {
            current = token
        }
    }
}
