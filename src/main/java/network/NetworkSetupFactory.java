/*
 * The step is a Kotlin function of the Application that ignores its argument, calls
 * ConfigSettingProviderFunctions.getSetting and drops the result.
 */
package network;

import android.app.Application;

import flipboard.service.ConfigSettingProviderFunctions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The network configuration step of the application's start: it reads the server's config.json
 * (the stored copy, or the defaults until one is downloaded) and keeps following its updates.
 */
public final class NetworkSetupFactory {
  public static Function1<Application, Unit> provide() {
    return application -> {
      ConfigSettingProviderFunctions.getSetting();
      // A Java lambda implementing Function1 with a Unit result has to return the Unit object
      // itself.
      return Unit.INSTANCE;
    };
  }

  private NetworkSetupFactory() {
  }
}
