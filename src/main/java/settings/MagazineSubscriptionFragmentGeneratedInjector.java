/*
 * Declares the single method a dependency graph calls to inject a MagazineSubscriptionFragment.
 */
package settings;

import app.settings.MagazineSubscriptionFragment;

/**
 * The graph's injector of MagazineSubscriptionFragment: fills its injected members.
 */
public interface MagazineSubscriptionFragmentGeneratedInjector {
  void injectMagazineSubscriptionFragment(MagazineSubscriptionFragment instance);
}
