/*
 * Contract for injecting members into the application object. SingletonComponentBase extends it.
 */
package app.config2;

import flipboard.app.FlipboardApplication;

public interface ApplicationInjector {
  void inject(FlipboardApplication application);
}
