/*
 * Base class for a section-action callback that can send the user to the login screen of a
 * service: openServiceLogin posts work to FlipboardManager, and when that runs it asks the
 * subclass for its current activity and starts ServiceLoginActivity only if that activity exists
 * and is active.
 */
package flipboard.service;

import android.content.Intent;

import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.FlipboardActivity;

import java.util.Map;

/**
 * Helper class to launch the ServiceLoginActivity.
 *
 */
public abstract class ServiceLoginLauncher implements FlapClient.SectionActionCallback<Map<String, Object>> {

    public void openServiceLogin(final String service, String extraOriginTag) {
        FlipboardManager.getInstanceOrNull().post(new Runnable() {
            @Override
            public void run() {
                // The activity is looked up when the posted task runs rather than when the call is
                // made, so a screen that has closed in between is skipped.
                FlipboardActivity activity = getActivity();
                if (activity != null && activity.isActive()) {
                    Intent loginIntent = new Intent(activity, ServiceLoginActivity.class);
                    loginIntent.putExtra("service", service);
                    loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                    activity.startActivity(loginIntent);
                }
            }
        });
    }

    /**
     * May return null; openServiceLogin then launches nothing.
     */
    protected abstract FlipboardActivity getActivity();
}
