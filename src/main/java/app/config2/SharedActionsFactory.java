package app.config2;

import android.content.Context;
import com.flipboard.data.models.ValidSectionLink;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Opens the section a link points at.
 */
public final class SharedActionsFactory implements Provider<Function3<Context, ValidSectionLink, String, Unit>> {
  /**
   * Provides a function that takes a context, a ValidSectionLink and a string, obtained from
   * AppProviders.getSectionLinkOpener. The static provide and Provider.get return it alike, and a
   * null value fails the null check.
   */
  public static Function3<Context, ValidSectionLink, String, Unit> provide() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getSectionLinkOpener());
  }

  @Override
  public Function3<Context, ValidSectionLink, String, Unit> get() {
    return provide();
  }
}
