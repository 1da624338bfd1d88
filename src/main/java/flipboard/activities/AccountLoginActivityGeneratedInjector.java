/*
 * Interface through which the dependency graph fills AccountLoginActivity's injected members.
 */
package flipboard.activities;

/**
 * The graph's injector of AccountLoginActivity: fills its injected members.
 */
public interface AccountLoginActivityGeneratedInjector {
  void injectAccountLoginActivity(AccountLoginActivity instance);
}
