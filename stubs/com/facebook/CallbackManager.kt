// Stand-in for the Facebook SDK's CallbackManager (Facebook sign-in is a sign-in service, not available here).
package com.facebook

import android.content.Intent

/**
 * Routes activity results to the callbacks registered on it. The stand-in login never starts an
 * activity, so no result is ever its own: [onActivityResult] only answers for request codes that
 * a callback was registered under.
 */
interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    fun registerCallback(requestCode: Int, callback: (Int, Intent?) -> Boolean)

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = Impl()
    }

    private class Impl : CallbackManager {
        private val callbacks = HashMap<Int, (Int, Intent?) -> Boolean>()

        override fun registerCallback(requestCode: Int, callback: (Int, Intent?) -> Boolean) {
            callbacks[requestCode] = callback
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            callbacks[requestCode]?.invoke(resultCode, data) ?: false
    }
}
