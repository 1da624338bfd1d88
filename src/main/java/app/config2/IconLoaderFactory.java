package app.config2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.jvm.functions.Function2;

/**
 * Draws the default avatar of a name at a size.
 */
public final class IconLoaderFactory {
  /**
   * Provides a function from a name and an integer size to a Drawable. AppProviders builds it for
   * the context, and a null result fails the null check.
   */
  public static Function2<String, Integer, Drawable> provide(Context context) {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.createAvatarGenerator(context));
  }
}
