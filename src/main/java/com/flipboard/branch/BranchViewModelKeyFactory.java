/*
 * Supplies BranchViewModel's map key as a plain string constant.
 */
package com.flipboard.branch;

/**
 * The key of BranchViewModel in the graph's view model map: its binary class name, as the view model
 * factory looks it up.
 */
public final class BranchViewModelKeyFactory {
  public static String provide() {
    return "com.flipboard.branch.BranchViewModel";
  }

  /**
   * Private constructor: only the static provide is meant to be used.
   */
  private BranchViewModelKeyFactory() {
  }
}
