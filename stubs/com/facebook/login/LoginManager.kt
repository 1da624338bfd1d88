// Stand-in for the Facebook SDK's LoginManager (Facebook sign-in is a sign-in service, not available here).
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException

/**
 * Starts a Facebook login. Facebook sign-in is not available here, so every login answers the
 * registered callback with an error on the main thread.
 */
class LoginManager private constructor() {
    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val target = callback ?: return
        Handler(Looper.getMainLooper()).post {
            target.onError(FacebookException("Facebook sign-in is not available"))
        }
    }

    fun logOut() {
        com.facebook.AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
