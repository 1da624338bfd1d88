/*
 * Gives the fixed map key for AccountLoginActivity's view model, which is the nested class's
 * binary name with its dollar separator; the holder cannot be instantiated.
 */
package flipboard.activities;

/**
 * The key of AccountLoginActivity.AccountLoginViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class AccountLoginViewModelKeyFactory {
  public static String provide() {
    return "flipboard.activities.AccountLoginActivity$AccountLoginViewModel";
  }

  private AccountLoginViewModelKeyFactory() {
  }
}
