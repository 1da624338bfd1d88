package app.config2;

import com.flipboard.data.models.Magazine;
import dagger.internal.Preconditions;
import java.util.List;
import javax.inject.Provider;
import kotlin.jvm.functions.Function0;

/**
 * Supplies the magazines the user contributes to.
 */
public final class MagazinePickerActionsFactory implements Provider<Function0<List<Magazine>>> {
  /**
   * Provides a no-argument function returning a magazine list, from
   * AppProviders.getContributorMagazines. get and provide return the same kind of value, and a
   * null one fails the null check.
   */
  public static Function0<List<Magazine>> provide() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getContributorMagazines());
  }

  @Override
  public Function0<List<Magazine>> get() {
    return provide();
  }
}
