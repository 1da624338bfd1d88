/*
 * Static setters write graph-provided objects straight into FlipboardApplication's fields: the
 * FlipboardManager and a function that sets up networking for an Application. They only assign the
 * values; when the function runs is decided elsewhere.
 */
package app.config2;

import android.app.Application;

import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Sets the injected members of FlipboardApplication.
 */
public final class FlipboardApplicationInjector {
  public static void injectFlipboardManager(FlipboardApplication instance,
      FlipboardManager flipboardManager) {
    instance.flipboardManager = flipboardManager;
  }

  public static void injectNetworkSetup(FlipboardApplication instance,
      Function1<Application, Unit> networkSetup) {
    instance.networkConfigInitializationFunc = networkSetup;
  }

  private FlipboardApplicationInjector() {
  }
}
