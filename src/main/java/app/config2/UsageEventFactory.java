/*
 * Provides a function that builds a UsageEvent from a category, an action and two strings, taken
 * from AppProviders.Companion and rejected if null. View-model id 2 and singleton case 20 use it.
 */
package app.config2;

import flipboard.toolbox.usage.UsageEvent;

import kotlin.jvm.functions.Function4;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class UsageEventFactory implements Provider {
  public static Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> provideUsageEventFactory( 
  ) {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getUsageEventFactory());
  }

  @Override
  public Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> get() {
    return provideUsageEventFactory();
  }
}
