package app.config2;

import android.content.Context;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Opens the app (home or launch screen) for a deep link.
 */
public final class LinkOpenerFactory {
  /**
   * Provides a function that takes a link string and returns nothing.
   * AppProviders.createAppLauncher creates it for the context, and a null result is rejected.
   */
  public static Function1<String, Unit> provide(Context context) {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.createAppLauncher(context));
  }
}
