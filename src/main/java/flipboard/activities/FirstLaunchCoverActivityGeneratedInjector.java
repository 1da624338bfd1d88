/*
 * Interface through which the dependency graph fills FirstLaunchCoverActivity's injected members.
 */
package flipboard.activities;

/**
 * The graph's injector of FirstLaunchCoverActivity: fills its injected members.
 */
public interface FirstLaunchCoverActivityGeneratedInjector {
  void injectFirstLaunchCoverActivity(FirstLaunchCoverActivity instance);
}
