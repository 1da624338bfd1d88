/*
 * Assigns an injected dependency straight into MagazineSubscriptionFragment's field, which must be
 * public because the fragment is in another package.
 */
package settings;

import app.settings.MagazineSubscriptionFragment;
import magazine.MagazineRepository;

/**
 * Sets the injected members of MagazineSubscriptionFragment.
 */
public final class MagazineSubscriptionFragmentInjector {
  public static void injectMagazineRepository(MagazineSubscriptionFragment instance, MagazineRepository magazineRepository) {
    instance.magazineRepository = magazineRepository;
  }

  /**
   * Private constructor, so only the static method is used.
   */
  private MagazineSubscriptionFragmentInjector() {
  }
}
