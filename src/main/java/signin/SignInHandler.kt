package signin

import android.app.Activity
import android.content.Intent

/**
 * Interface for handling sign-in operations from different providers.
 * Each sign-in type (Google, Facebook, Twitter, Samsung) implements this interface.
 */
interface SignInHandler {
    /**
     * Initialize and start the sign-in flow for this provider
     * @param activity The Activity used to launch the sign-in flow
     */
    fun startSignIn(activity: Activity)

    /**
     * Handle activity result callback for this sign-in provider
     * Returns true if this handler processed the result, false otherwise
     *
     * @param activity The Activity context
     * @param requestCode The request code from the activity result
     * @param resultCode The result code from the activity result
     * @param data The intent data from the activity result
     * @return true if this handler processed the result
     */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
