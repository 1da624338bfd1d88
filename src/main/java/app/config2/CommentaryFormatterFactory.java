/*
 * get() delegates to provide(), which returns AppProviders' login launcher: a context, two strings
 * and a Boolean result callback. The callback's wildcard type accepts any handler whose parameter
 * is Boolean or a supertype, and a null launcher fails the non-null check.
 */
package app.config2;

import android.content.Context;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/**
 * Signs the user in to a service, then reports whether that succeeded.
 */
public final class CommentaryFormatterFactory implements Provider<Function4<Context, String, String, Function1<? super Boolean, Unit>, Unit>> {
  public static Function4<Context, String, String, Function1<? super Boolean, Unit>, Unit> provide() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getLoginLauncher());
  }

  @Override
  public Function4<Context, String, String, Function1<? super Boolean, Unit>, Unit> get() {
    return provide();
  }
}
