/*
 * Both get() and the static provide() create a new BranchEnvironment on every call. The Dagger
 * precondition throws NullPointerException should the value be null.
 */
package app.config2;

import com.flipboard.branch.BranchEnvironment;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The store of the last Branch deep link.
 */
public final class BranchEnvironmentFactory implements Provider<BranchEnvironment> {
  public static BranchEnvironment provide() {
    return Preconditions.checkNotNullFromProvides(new BranchEnvironment());
  }

  @Override
  public BranchEnvironment get() {
    return provide();
  }
}
