/*
 * Hands the graph the account-name supplier that AppProviders builds for the context. Dagger's
 * null check throws if that builder returns null.
 */
package app.config2;

import android.content.Context;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.jvm.functions.Function0;

/**
 * Supplies the signed-in user's display name.
 */
public final class ContextStringSupplierFactory {
  public static Function0<String> provide(Context context) {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getAccountName(context));
  }
}
