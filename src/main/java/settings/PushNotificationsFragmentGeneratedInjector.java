/*
 * Declares the single method a dependency graph calls to inject a PushNotificationsFragment.
 */
package settings;

import app.settings.PushNotificationsFragment;

/**
 * The graph's injector of PushNotificationsFragment: fills its injected members.
 */
public interface PushNotificationsFragmentGeneratedInjector {
  void injectPushNotificationsFragment(PushNotificationsFragment instance);
}
