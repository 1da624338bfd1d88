/*
 * Declares one method taking the FlipboardLocalTvActivity instance; the dependency graph provides
 * its implementation.
 */
package flipboard.activities;

/**
 * The graph's injector of FlipboardLocalTvActivity: fills its injected members.
 */
public interface FlipboardLocalTvActivityGeneratedInjector {
  void injectFlipboardLocalTvActivity(FlipboardLocalTvActivity instance);
}
