package flipboard.activities;

/**
 * The graph's injector of LaunchActivity: fills its injected members.
 */
public interface LaunchActivityGeneratedInjector {
  void injectLaunchActivity(LaunchActivity instance);
}
