// Stand-in for the Helpshift support-chat SDK (an outside help-desk service that is not served by Maven Central and can't run here): it keeps the identity and settings locally and answers that the chat is not available.
package support

import android.app.Activity
import android.app.Application
import android.util.Log
import android.widget.Toast

object SupportChat {
    private const val TAG = "SupportChat"

    /** The platform id, domain and settings given at [install]; null before it. */
    var platformId: String? = null
        private set
    var domain: String? = null
        private set
    val configuration: MutableMap<String, Any> = mutableMapOf()

    /** The identity given at [login]; empty while logged out. */
    val identity: MutableMap<String, Any?> = mutableMapOf()

    /** The last push token registered. */
    var pushToken: String? = null
        private set

    @JvmStatic
    fun install(application: Application, platformId: String, domain: String, configuration: Map<String, Any>) {
        this.platformId = platformId
        this.domain = domain
        this.configuration.clear()
        this.configuration.putAll(configuration)
    }

    @JvmStatic
    fun login(userData: Map<String, Any?>) {
        identity.clear()
        identity.putAll(userData)
    }

    @JvmStatic
    fun logout() {
        identity.clear()
    }

    @JvmStatic
    fun showConversation(activity: Activity, config: Map<String, Any>) = notAvailable(activity)

    @JvmStatic
    fun showSupport(activity: Activity, config: Map<String, Any>) = notAvailable(activity)

    @JvmStatic
    fun showSection(activity: Activity, sectionId: String, config: Map<String, Any>) = notAvailable(activity)

    @JvmStatic
    fun handlePush(data: Map<String, String>) {
        Log.i(TAG, "support chat push ignored: the chat is not available")
    }

    @JvmStatic
    fun registerPushToken(token: String) {
        pushToken = token
    }

    private fun notAvailable(activity: Activity) {
        Toast.makeText(activity, "Support chat is not available", Toast.LENGTH_LONG).show()
    }
}
