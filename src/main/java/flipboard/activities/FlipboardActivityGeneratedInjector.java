/*
 * Declares one method taking the FlipboardActivity instance; the dependency graph provides its
 * implementation.
 */
package flipboard.activities;

/**
 * The graph's injector of FlipboardActivity: fills its injected members.
 */
public interface FlipboardActivityGeneratedInjector {
  void injectFlipboardActivity(FlipboardActivity instance);
}
