/*
 * Static maker of AccountLoginActivity's view model that passes the given BranchRepository to its
 * constructor; the private constructor keeps the holder from being instantiated.
 */
package flipboard.activities;

import com.flipboard.branch.BranchRepository;

/**
 * Makes AccountLoginActivity.AccountLoginViewModel for the graph's view model map.
 */
public final class AccountLoginViewModelFactory {
  public static AccountLoginActivity.AccountLoginViewModel newInstance(BranchRepository branchRepository) {
    return new AccountLoginActivity.AccountLoginViewModel(branchRepository);
  }

  private AccountLoginViewModelFactory() {
  }
}
