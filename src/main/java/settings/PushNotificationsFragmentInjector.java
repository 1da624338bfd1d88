/*
 * Assigns an injected dependency straight into PushNotificationsFragment's field, which must be
 * public because the fragment is in another package.
 */
package settings;

import app.settings.PushNotificationsFragment;
import magazine.MagazineRepository;

/**
 * Sets the injected members of PushNotificationsFragment.
 */
public final class PushNotificationsFragmentInjector {
  public static void injectMagazineRepository(PushNotificationsFragment instance, MagazineRepository magazineRepository) {
    instance.magazineRepository = magazineRepository;
  }

  /**
   * Private constructor, so only the static method is used.
   */
  private PushNotificationsFragmentInjector() {
  }
}
